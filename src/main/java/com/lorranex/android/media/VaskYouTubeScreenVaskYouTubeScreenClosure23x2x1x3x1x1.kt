/*
 * Click handler that opens the player for one captured search result, passing null as the second
 * argument.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YoutubeSearchItem

internal class VaskYouTubeScreenVaskYouTubeScreenClosure23x2x1x3x1x1(
    private val onOpenPlayer: (YoutubeSearchItem, Int?) -> Unit,
    private val item: YoutubeSearchItem,
) : () -> Unit {
    override fun invoke() {
        onOpenPlayer(item, null)
    }
}
