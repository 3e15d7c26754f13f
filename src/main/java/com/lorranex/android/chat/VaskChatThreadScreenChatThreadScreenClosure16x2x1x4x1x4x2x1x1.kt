/*
 * Records the measured pixel width of a message bubble whenever its layout size is reported; the
 * height is ignored.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x1x1(
    private val bubbleWidthPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        bubbleWidthPx.value = size.width
    }
}
