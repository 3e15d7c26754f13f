/*
 * Maps a list index to whatever the supplied key function returns for the item at that index; an
 * index outside items throws.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeSearchItem

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x2(
    private val key: (YoutubeSearchItem) -> Any,
    private val items: List<YoutubeSearchItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
