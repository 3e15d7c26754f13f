/*
 * Renders a lazy list item showing the video title as semibold 17sp primary-colored text, capped
 * at three lines with an ellipsis. The title comes from the loaded video info when available,
 * otherwise from the current search item.
 */
package com.lorranex.android.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.lorranex.android.network.YoutubeSearchItem
import com.lorranex.android.network.YoutubeVideoInfo
import com.lorranex.android.ui.VaskColors

internal class VaskYouTubeScreenVaskYouTubePlayerScreenClosure13x3x1x1(
    private val infoState: MutableState<YoutubeVideoInfo?>,
    private val currentState: MutableState<YoutubeSearchItem>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Reading both states' values here makes Compose recompose this item whenever either state
     * changes.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Falls back to the search item's title until the video info is loaded.
        val info = infoState.value
        // The fallback also applies when info exists but its title is null. A search result titled
        // "Some clip" therefore shows "Some clip" both while info loads and when the loaded info
        // has no title.
        val titleValue = info?.title ?: currentState.value.title
        Text(
            text = titleValue,
            color = VaskColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
