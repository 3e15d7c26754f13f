/*
 * Adapts an item span function to the lazy grid's index-based span callback by looking up the item
 * at each index.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x3(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws from the list lookup.
        return span.invoke(scope, items[index])
    }

}
