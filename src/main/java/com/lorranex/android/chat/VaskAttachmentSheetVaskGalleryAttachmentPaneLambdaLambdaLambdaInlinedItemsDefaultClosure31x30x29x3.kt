/*
 * Adapts an item-based span function to the grid's index-based span callback by looking up the
 * item at each index and passing it along with the scope.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x3(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
