/*
 * Maps a list position to the key that the key function gives for the item at that position.
 */
package com.lorranex.android.media

class VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x2(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
