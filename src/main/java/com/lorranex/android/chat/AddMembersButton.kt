package com.lorranex.android.chat

import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

/**
 * Confirm button of the add-members dialog. It sends the selected ids to the group controller and
 * closes the dialog only when the call succeeds.
 */
internal class AddMembersButton(
    private val store: VaskLocalDataStore,
    private val liveGroup: VaskGroupChat,
    private val selectedNewMemberIds: SnapshotStateList<String>,
    private val addingMembers: MutableState<Boolean>,
    private val showAddMembersDialog: MutableState<Boolean>,
    private val profileActionError: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-818733553, changed, -1, "com.lorranex.android.chat.GroupDetailScreen.<anonymous> (GroupDetailScreen.kt:640)")
            }
            composer.startReplaceGroup(-1335431392)
            // selectedNewMemberIds is not part of the key. The handler reads the live list when
            // clicked, so it never needs to be rebuilt for selection changes.
            val z = composer.changedInstance(store) or composer.changedInstance(liveGroup)
            val selectedNewMemberIds2 = selectedNewMemberIds
            val store2 = store
            val liveGroup2 = liveGroup
            val addingMembers2 = addingMembers
            val showAddMembersDialog2 = showAddMembersDialog
            val profileActionError2 = profileActionError
            var rememberedValue = composer.rememberedValue()
            if (z || rememberedValue === Composer.Empty) {
                val onClick = {
                    if (!addingMembers2.value && selectedNewMemberIds2.isNotEmpty()) {
                        addingMembers2.value = true
                        // A snapshot of the selection is sent, so later edits to the list do not
                        // change a request that is already under way.
                        store2.groupChatController.addMembers(liveGroup2.id, selectedNewMemberIds2.toList(), { actionedGroup, errorMessage ->
                            addingMembers2.value = false
                            // Success needs both a group and no error message. Any other result
                            // leaves the dialog open and shows the error, which may be null.
                            if (actionedGroup != null && errorMessage == null) {
                                showAddMembersDialog2.value = false
                            } else {
                                profileActionError2.value = errorMessage
                            }
                        })
                    }
                }
                composer.updateRememberedValue(onClick)
                rememberedValue = onClick
            }
            val onClick2 = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // The button is enabled only when something is selected and no request is running,
            // which matches the guard in the handler.
            Button(onClick2, null, !selectedNewMemberIds.isEmpty() && !addingMembers.value, null, null, null, null, null, null, rememberComposableLambda(2070344191, true, AddMembersButtonLabel(addingMembers), composer, 54), composer, 805306368, 506)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
