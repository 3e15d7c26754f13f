/*
 * Clears the stored menu backdrop image whenever no context-menu message id is set. With a
 * non-null id, the backdrop keeps whatever value it already had.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure5x1(
    private val contextMenuMessageIdDelegate: MutableState<String?>,
    private val menuBackdropDelegate: MutableState<ImageBitmap?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (contextMenuMessageIdDelegate.value == null) {
            menuBackdropDelegate.value = null
        }
    }
}
