/*
 * Maps a list index to the content type of the item there; an index outside the list throws as
 * List.get does.
 */
package com.lorranex.android.media

class VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
