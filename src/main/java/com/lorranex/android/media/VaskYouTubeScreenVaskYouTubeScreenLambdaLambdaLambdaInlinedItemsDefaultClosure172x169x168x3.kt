/*
 * Maps a list position to the content type that the given function reports for the item at that
 * position, which may be null.
 */
package com.lorranex.android.media

class VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x3(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
