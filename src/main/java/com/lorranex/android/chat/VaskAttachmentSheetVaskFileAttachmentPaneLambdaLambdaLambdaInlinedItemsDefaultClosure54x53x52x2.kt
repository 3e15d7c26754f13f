/*
 * Turns an item key function into an index lookup by applying it to the item at that position.
 */
package com.lorranex.android.chat

class VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x2(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
