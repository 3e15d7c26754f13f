/*
 * Maps a list index to the content type that the supplied function returns for that item, which
 * may be null; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeSearchItem

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x3(
    private val contentType: (YoutubeSearchItem) -> Any?,
    private val items: List<YoutubeSearchItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
