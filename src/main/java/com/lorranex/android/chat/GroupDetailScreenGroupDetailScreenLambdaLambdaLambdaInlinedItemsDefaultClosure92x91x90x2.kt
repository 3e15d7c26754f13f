/*
 * Maps a list index to a key by applying key to the item at that index; an out-of-range index
 * throws.
 */
package com.lorranex.android.chat

class GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
