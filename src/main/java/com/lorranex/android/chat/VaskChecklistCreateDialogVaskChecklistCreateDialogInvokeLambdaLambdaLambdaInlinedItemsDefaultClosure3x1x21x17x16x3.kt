/*
 * Maps a list position to its item's content type by indexing the captured items list.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskChecklistItem

class VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x3(
    private val contentType: (VaskChecklistItem) -> Any?,
    private val items: List<VaskChecklistItem>,
) : (Int) -> Any? {
    /**
     * A contentType that returns null, as the default object does, gives every position the same
     * type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
