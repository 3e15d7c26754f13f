/*
 * Composable function object for the attachment sheet: it captures the sheet's callbacks, item
 * lists and permission flag, and each time it is invoked it forwards all of them, with the
 * composer and the integer argument, to vaskAttachmentSheetLambda8.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.Composer

/**
 * The integer fields changed, changed1 and defaultBits are passed through as they are; this class
 * never reads them itself.
 */
class VaskAttachmentSheetLambda8(
    private val onDismiss: Function0<Unit>,
    private val items: List<Any?>,
    private val hasPermission: Boolean,
    private val onRequestPermission: Function0<Unit>,
    private val extra: Function2<Any?, Any?, Any?>,
    private val selectedKeys: List<Any?>,
    private val onGallery: Function0<Unit>,
    private val onCamera: Function0<Unit>,
    private val onFiles: Function0<Unit>,
    private val onLocation: Function0<Unit>,
    private val onClose: Function0<Unit>,
    private val recentItems: List<Any?>,
    private val onToggleItem: Function1<Any?, Unit>,
    private val onAddMore: Function0<Unit>,
    private val onCameraCaptured: Function1<PendingChatAttachment, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val defaultBits: Int,
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int) {
        return vaskAttachmentSheetLambda8(onDismiss, items, hasPermission, onRequestPermission, extra, selectedKeys, onGallery, onCamera, onFiles, onLocation, onClose, recentItems, onToggleItem, onAddMore, onCameraCaptured, changed, changed1, defaultBits, p1, p2)
    }

}
