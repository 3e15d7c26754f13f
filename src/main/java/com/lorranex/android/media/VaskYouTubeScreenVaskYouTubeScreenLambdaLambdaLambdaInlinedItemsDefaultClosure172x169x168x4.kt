/*
 * Draws one lazy-list row. The item at the given index is cast to YoutubeSearchItem and shown by
 * YoutubeResultRow, with a click action that is built once and remembered.
 */
package com.lorranex.android.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lorranex.android.network.YoutubeSearchItem

class VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x4(private val items: List<Any>, private val onOpenPlayer: (YoutubeSearchItem, Int?) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // This throws ClassCastException if the list holds anything other than a YoutubeSearchItem
        // at this index.
        val item = this.items[index] as YoutubeSearchItem
        // The action is keyed on both the callback and the item, so the same action object is
        // reused across recompositions until one of them changes.
        val open: () -> Unit = remember(onOpenPlayer, item) {
            VaskYouTubeScreenVaskYouTubeScreenClosure23x2x1x3x1x1(onOpenPlayer, item)
        }
        YoutubeResultRow(item, open)
    }
}
