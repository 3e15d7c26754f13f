/*
 * Composable lazy-list item content. For the given index it draws the matching search result as a
 * row, and a tap on that row writes the item into the shared current state.
 */
package com.lorranex.android.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorranex.android.network.YoutubeSearchItem

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x4(
    private val items: List<YoutubeSearchItem>,
    private val current: MutableState<YoutubeSearchItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Because the click lambda is remembered with the item as its key, the same lambda
        // survives recomposition and a new one is built only when a different item appears at this
        // index.
        val item = items[index]
        // Tapping a result row makes it the current video.
        YoutubeResultRow(item, remember(item) { { current.value = item } })
    }
}
