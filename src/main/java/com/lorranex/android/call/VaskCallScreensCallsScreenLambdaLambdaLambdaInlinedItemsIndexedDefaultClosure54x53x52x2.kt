package com.lorranex.android.call

import kotlin.jvm.internal.Lambda

// Content type: reads the item at the index and always yields null.
class VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x2(
    private val items: List<*>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Returning null gives every row the same content type.
     */
    override fun invoke(p1: Int): Any? {
        // The read keeps the bounds check, so an index outside items still throws.
        items[p1]
        return null
    }
}
