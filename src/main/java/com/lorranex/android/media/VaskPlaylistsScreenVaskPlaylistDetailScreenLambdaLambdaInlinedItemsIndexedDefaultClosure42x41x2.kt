/*
 * Content-type lookup by index that always returns null; reading the item still throws for an
 * index outside the list.
 */
package com.lorranex.android.media

class VaskPlaylistsScreenVaskPlaylistDetailScreenLambdaLambdaInlinedItemsIndexedDefaultClosure42x41x2(
    private val items: List<Any?>,
): (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
