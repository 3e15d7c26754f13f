/*
 * Press handler for the stream surface. It maps the press position into video coordinates with
 * videoPoint, using the fill mode, the video size and the pointer area size. It then sends a mouse
 * move and a button down, suspends until release or cancellation, and sends a button up.
 */
package com.lorranex.android.games

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.atomic.AtomicReference

internal class VaskNekoStreamVaskGameStreamNativeScreenClosure4x1x1(
    private val pointerInput: PointerInputScope,
    private val clientHolder: MutableState<VaskNekoClient?>,
    private val fillMode: MutableState<Boolean>,
    private val videoW: AtomicReference<Int?>,
    private val videoH: AtomicReference<Int?>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, pressOffset: Offset) {
        val mapped = videoPoint(
            fillMode.value,
            videoW.get()!!,
            videoH.get()!!,
            pressOffset.x,
            pressOffset.y,
            pointerInput.size.width.toFloat(),
            pointerInput.size.height.toFloat(),
        )
        clientHolder.value?.sendMouse(mapped.first, mapped.second)
        clientHolder.value?.sendClick(true)
        // The result is ignored, so the button up below is sent whether the gesture ended in a
        // release or a cancellation.
        scope.tryAwaitRelease()
        clientHolder.value?.sendClick(false)
    }
}
