/*
 * Maps a list index to the key of the item at that index; an index outside the list throws from
 * List.get.
 */
package com.lorranex.android.media

class VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
