package com.lorranex.android.chat

import com.lorranex.android.data.VaskChecklistItem

// Default content type: every item has none
object VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x1 : (VaskChecklistItem) -> Any? {
    /**
     * Returning null for every item means all rows share one content type.
     */
    override fun invoke(item: VaskChecklistItem): Any? = null
}
