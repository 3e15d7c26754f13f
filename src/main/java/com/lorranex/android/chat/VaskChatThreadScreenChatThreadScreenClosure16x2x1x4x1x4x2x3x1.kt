/*
 * When invoked, stores a frosted snapshot of the whole window's root view as the menu backdrop,
 * then marks this message as the one whose context menu is open.
 */
package com.lorranex.android.chat

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x3x1(
    private val frostView: View,
    private val message: VaskMessage,
    private val menuBackdrop: MutableState<ImageBitmap?>,
    private val contextMenuMessageId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val root = frostView.rootView
        // The backdrop is assigned before the menu id, so the snapshot is already in state when
        // the id changes.
        menuBackdrop.value = vaskFrostSnapshot(root)
        contextMenuMessageId.value = message.id
    }
}
