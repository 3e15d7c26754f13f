/*
 * Renders the confirming Rename button of a rename dialog. It trims renameText, and if any text
 * remains, it closes the dialog and asks the group controller to rename the group. The callback's
 * error is stored in profileActionError.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

internal class GroupDetailScreenGroupDetailScreenClosure9(
    private val store: VaskLocalDataStore,
    private val liveGroup: VaskGroupChat,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val profileActionError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick: () -> Unit = remember(store, liveGroup) {
            {
                // Input that is only whitespace, such as "   ", trims to an empty string, so the
                // click is ignored and the dialog stays open.
                val newName = renameText.value.trim()
                if (newName.length != 0) {
                    showRenameDialog.value = false
                    // The dialog closes before the rename finishes. The callback writes
                    // renameError even when it is null, so a null result overwrites any earlier
                    // message.
                    store.groupChatController.renameGroup(liveGroup.id, newName) { group, renameError ->
                        profileActionError.value = renameError
                    }
                }
            }
        }
        TextButton(onClick = onClick) {
            Text("Rename")
        }
    }
}
