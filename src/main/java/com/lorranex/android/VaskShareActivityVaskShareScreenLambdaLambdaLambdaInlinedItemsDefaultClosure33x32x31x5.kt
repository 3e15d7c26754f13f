package com.lorranex.android

import kotlin.jvm.functions.Function1

// Default content type for list items: every item gets null.
object VaskShareActivityVaskShareScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x5 : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, so all rows share one content type and can reuse each other's
     * compositions.
     */
    override fun invoke(item: Any?): Nothing? = null
}
