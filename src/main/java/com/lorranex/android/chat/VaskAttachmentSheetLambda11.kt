/*
 * Function object that builds the contents of a lazy grid by forwarding its captured flag, item
 * lists and callbacks, plus the grid scope, to vaskAttachmentSheetLambda11.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.LazyGridScope

class VaskAttachmentSheetLambda11(
    private val flag: Boolean,
    private val items: List<Any?>,
    private val onRequest: Function0<Unit>,
    private val selectedItems: List<Any?>,
    private val onToggle: Function1<Any?, Unit>,
    private val onClose: Function0<Unit>,
) : Function1<LazyGridScope, Unit> {
    override operator fun invoke(p1: LazyGridScope) {
        // The argument order must match that function's parameter order.
        return vaskAttachmentSheetLambda11(flag, items, onRequest, selectedItems, onToggle, onClose, p1)
    }

}
