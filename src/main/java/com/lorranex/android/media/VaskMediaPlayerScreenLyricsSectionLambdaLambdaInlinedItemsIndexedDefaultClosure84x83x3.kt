/*
 * Draws one lyrics line inside a lazy list, centred across the full width and styled by whether
 * its position equals activeIndex.
 */
package com.lorranex.android.media

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.ui.VaskColors

/**
 * activeIndex is fixed when the instance is built, so moving the highlight to another line needs a
 * new instance.
 */
class VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x3(
    private val items: List<VaskMediaPlayerController.VaskLyricsLine>,
    private val activeIndex: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // scope is not used; the line comes from items by index, which throws if the index is out
        // of range.
        val line = items[index]
        // The line currently being sung is highlighted.
        val active = index == activeIndex
        // The active line is drawn in accent blue at 16 sp semibold, and every other line in
        // primary text at 55% opacity, 15 sp, normal weight; if activeIndex matches no position,
        // all lines stay dimmed.
        Text(
            text = line.text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp),
            color = if (active) VaskColors.accentBlue else VaskColors.primaryText.copy(alpha = 0.55f),
            fontSize = if (active) 16.sp else 15.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
