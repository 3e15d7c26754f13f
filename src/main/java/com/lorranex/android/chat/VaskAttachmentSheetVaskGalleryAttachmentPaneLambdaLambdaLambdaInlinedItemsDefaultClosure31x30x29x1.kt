/*
 * Default per-item function that returns null for every gallery item, whatever the input.
 */
package com.lorranex.android.chat

object VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x1 : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }

}
