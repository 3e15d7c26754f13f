/*
 * Turns a key function of index and item into one of index alone, reading the item from the list.
 */
package com.lorranex.android.media

class VaskPlaylistsScreenVaskPlaylistDetailScreenLambdaLambdaInlinedItemsIndexedDefaultClosure42x41x1(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key(index, items[index])
    }
}
