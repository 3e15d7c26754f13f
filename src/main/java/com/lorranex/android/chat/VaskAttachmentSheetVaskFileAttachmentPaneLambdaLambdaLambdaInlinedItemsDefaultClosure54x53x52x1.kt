/*
 * Default per-item function that returns null for every item, whatever its value.
 */
package com.lorranex.android.chat

object VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x1 : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }

}
