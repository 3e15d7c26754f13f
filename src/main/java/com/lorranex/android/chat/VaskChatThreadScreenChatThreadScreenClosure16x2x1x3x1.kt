/*
 * Pointer-input handler that hides the soft keyboard and clears focus on any tap within the area
 * it is attached to.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x3x1(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Suspends for as long as the pointer input scope stays active, handling each tap in turn.
        scope.detectTapGestures(
            onTap = {
                keyboardController?.hide()
                focusManager.clearFocus()
            }
        )
    }
}
