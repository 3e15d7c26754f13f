/*
 * Renders the confirming Delete button of a group-deletion prompt. Pressing it marks a group
 * action as running, then asks the store's group controller to delete the group. When the callback
 * arrives, it clears that flag and closes the prompt. A returned error message goes to
 * profileActionError; a null error calls onBack.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

internal class GroupDetailScreenGroupDetailScreenClosure6(
    private val store: VaskLocalDataStore,
    private val liveGroup: VaskGroupChat,
    private val onBack: () -> Unit,
    private val isGroupActionRunning: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val profileActionError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button stays disabled while isGroupActionRunning is true, so a second delete cannot
        // start before the first callback resets the flag.
        val enabled = !isGroupActionRunning.value
        // The handler is rebuilt only when store, liveGroup or onBack changes; the MutableState
        // fields are read through .value at click time.
        val onClick: () -> Unit = remember(store, liveGroup, onBack) {
            {
                isGroupActionRunning.value = true
                // Leaves the screen once the group is gone, otherwise shows the error
                store.groupChatController.deleteGroup(liveGroup.id) { deleteError ->
                    isGroupActionRunning.value = false
                    showDeleteConfirm.value = false
                    if (deleteError != null) {
                        profileActionError.value = deleteError
                    } else {
                        onBack()
                    }
                }
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Delete")
        }
    }
}
