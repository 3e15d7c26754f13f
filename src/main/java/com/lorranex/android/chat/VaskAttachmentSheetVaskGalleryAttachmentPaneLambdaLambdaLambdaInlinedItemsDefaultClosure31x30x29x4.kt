/*
 * Turns the item-based contentType function into an index-based one by looking up the item at each
 * index.
 */
package com.lorranex.android.chat

class VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x4(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
