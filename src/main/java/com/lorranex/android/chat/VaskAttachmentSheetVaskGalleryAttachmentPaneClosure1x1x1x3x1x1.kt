/*
 * Zero-argument action that hands one captured gallery item to the toggle handler, for use as a
 * tile callback.
 */
package com.lorranex.android.chat

internal class VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x3x1x1(
    private val onToggleItem: (RecentAttachmentItem) -> Unit,
    private val item: RecentAttachmentItem,
) : Function0<Unit> {
    fun toggle() {
        onToggleItem.invoke(item)
    }

    override fun invoke() {
        toggle()
    }

}
