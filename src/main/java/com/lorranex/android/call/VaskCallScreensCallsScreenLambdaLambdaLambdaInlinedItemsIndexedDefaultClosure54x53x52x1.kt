package com.lorranex.android.call

// Item key: the key function applied to the index and the item at that index.
class VaskCallScreensCallsScreenLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure54x53x52x1(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws before the key function runs.
     */
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
