/*
 * Draws a 36dp circular button that, on each tap, launches a coroutine in attachmentScope running
 * a new block built from the captured timelineItems and listState. The class is a composable
 * function of AnimatedVisibilityScope, so an animated-visibility container can use an instance as
 * its content.
 */
package com.lorranex.android.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorranex.android.R
import com.lorranex.android.ui.VaskChatTimelineItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the animated scroll-to-bottom button: a small circular arrow
 * that launches a scroll of the message list when tapped.
 */
internal class VaskChatThreadScreenChatThreadScreenClosure16x2x4(
    private val attachmentScope: CoroutineScope,
    private val timelineItems: List<VaskChatTimelineItem>,
    private val listState: LazyListState,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Clip comes before background and clickable, so the fill and the press ripple both stay
        // inside the circle. The fill is white at 10% alpha when VaskColors.dark is true,
        // otherwise black at 6%.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        if (com.lorranex.android.ui.VaskColors.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f),
                    ).clickable(onClick = {
                        attachmentScope.launch(
                            block = VaskChatThreadScreenChatThreadScreenClosure16x2x4x1x1x1(timelineItems, listState),
                        )
                    }),
            contentAlignment = Alignment.Center,
        ) {
            // The 28dp arrow is centred in the 36dp box, leaving 4dp on each side. With no visible
            // text, scroll_to_bottom is the button's only accessibility label.
            Icon(
                Icons.Filled.ArrowDownward,
                contentDescription = stringResource(R.string.scroll_to_bottom),
                modifier = Modifier.size(28.dp),
                tint = com.lorranex.android.ui.VaskColors.accentBlue,
            )
        }
    }
}
