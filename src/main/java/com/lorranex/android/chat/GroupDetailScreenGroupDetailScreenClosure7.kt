/*
 * Renders the Cancel button of the delete prompt, which sets showDeleteConfirm to false to close
 * it and makes no store call.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GroupDetailScreenGroupDetailScreenClosure7(
    private val showDeleteConfirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is remembered once with no keys, since it only writes the captured
        // showDeleteConfirm state.
        val onClick: () -> Unit = remember {
            {
                showDeleteConfirm.value = false
            }
        }
        TextButton(onClick = onClick) {
            Text("Cancel")
        }
    }
}
