package com.lorranex.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** A tap outside any text field clears the focus and hides the keyboard. */
internal fun MainActivityVaskAndroidAppClosure17x1x1x1(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = {
        focusManager.clearFocus()
        keyboardController?.hide()
    })
}
