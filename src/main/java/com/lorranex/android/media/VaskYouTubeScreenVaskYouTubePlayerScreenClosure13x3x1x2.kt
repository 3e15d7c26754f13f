/*
 * Renders a metadata line for a lazy list item, drawn as small secondary text. The line joins a
 * compact view count and an upload date taken from the loaded video info.
 */
package com.lorranex.android.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.network.YoutubeVideoInfo
import com.lorranex.android.ui.VaskColors

internal class VaskYouTubeScreenVaskYouTubePlayerScreenClosure13x3x1x2(
    private val infoState: MutableState<YoutubeVideoInfo?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The localized unit labels are read first and handed to youtubeCompactCount together with
        // the raw count.
        val thousandLabel = stringResource(R.string.youtube_thousand)
        val millionLabel = stringResource(R.string.youtube_million)
        // listOfNotNull drops any part whose source is null. With only a view count, the line
        // shows just that part and no separator.
        val items = listOfNotNull(
            infoState.value?.viewCount?.let { count ->
                "${youtubeCompactCount(count, thousandLabel, millionLabel)} ${stringResource(R.string.youtube_views)}"
            },
            infoState.value?.uploadDate?.let(::youtubeUploadDate),
        )
        // When info is null or has neither field, no Text is emitted, so the list gets no blank
        // line.
        if (items.isNotEmpty()) {
            Text(
                text = items.joinToString(" · "),
                color = VaskColors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}
