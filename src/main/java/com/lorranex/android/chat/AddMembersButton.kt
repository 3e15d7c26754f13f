package com.lorranex.android.chat

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // selectedNewMemberIds is not part of the key. The handler reads the live list when
        // clicked, so it never needs to be rebuilt for selection changes.
        val onClick2: () -> Unit = remember(store, liveGroup) {
            {
                if (!addingMembers.value && selectedNewMemberIds.isNotEmpty()) {
                    addingMembers.value = true
                    // A snapshot of the selection is sent, so later edits to the list do not
                    // change a request that is already under way.
                    store.groupChatController.addMembers(liveGroup.id, selectedNewMemberIds.toList(), { actionedGroup, errorMessage ->
                        addingMembers.value = false
                        // Success needs both a group and no error message. Any other result
                        // leaves the dialog open and shows the error, which may be null.
                        if (actionedGroup != null && errorMessage == null) {
                            showAddMembersDialog.value = false
                        } else {
                            profileActionError.value = errorMessage
                        }
                    })
                }
            }
        }
        // The button is enabled only when something is selected and no request is running,
        // which matches the guard in the handler.
        Button(onClick = onClick2, enabled = !selectedNewMemberIds.isEmpty() && !addingMembers.value) {
            AddMembersButtonLabel(addingMembers)(this)
        }
    }
}
