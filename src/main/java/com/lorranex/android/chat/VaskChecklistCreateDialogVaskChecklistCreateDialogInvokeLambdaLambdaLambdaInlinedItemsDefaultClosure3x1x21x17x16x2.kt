/*
 * Maps a list position to its item's key by indexing the captured items list.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskChecklistItem

class VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x2(
    private val key: (VaskChecklistItem) -> Any,
    private val items: List<VaskChecklistItem>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i is outside items' range.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
