/*
 * Draws the green bars that sit at the top of the screen while a call is minimized: one for a 1:1
 * voice call and one for a group call. Each bar runs its own once-per-second ticker, which writes
 * the current time into state so the timer text recomposes. The 1:1 bar gets its text from
 * rememberVideoCallTimerText, draws a moving white line, and clears store.callMinimized when
 * tapped. The group bar computes mm:ss itself and hands its expand and leave taps to the caller's
 * callbacks.
 */
package com.lorranex.android.call

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import kotlinx.coroutines.delay
import kotlin.math.sin

/**
 * Height of the minimized call bar (status bar inset included), which MainActivity also adds
 * above its content while the bar shows.
 */
val miniCallBarCollapsedHeight = 64.dp

/** Background of the minimized 1:1 and group call bars. */
val miniCallBarBackgroundColor = Color(0xFF16A34A)

/**
 * Bar for a minimized 1:1 call; timerAnchor is passed to the timer helper unchanged.
 */
@Composable
fun MinimizedCallBar(
    store: VaskLocalDataStore,
    call: VaskVoiceCall,
    timerAnchor: Pair<Long, Long>,
    modifier: Modifier = Modifier,
) {
    // Holds wall-clock millis; it stays 0 on the first composition until the effect below writes
    // to it.
    var timerTick by remember { mutableStateOf(0L) }
    // Keyed on call.id, so a new call restarts the loop, and leaving composition cancels it at the
    // delay suspension point.
    LaunchedEffect(call.id) {
        while (true) {
            timerTick = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    // Passing timerTick means each new tick value gives the helper a changed input, so the text is
    // re-read every second.
    val timerText = rememberVideoCallTimerText(call, timerTick, timerAnchor)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(miniCallBarCollapsedHeight)
            .background(miniCallBarBackgroundColor),
    ) {
        // Moving border
        val infiniteTransition = rememberInfiniteTransition(label = "line")
        // Runs 0 to 1 linearly in 600 ms and then jumps back to 0; sine has the same value at 0
        // and 2π, so the restart does not show a jump.
        val lineAnim by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(animation = tween(600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
            label = "lineAnim",
        )
        // A 3dp strip along the bottom edge of the bar, in which the 2dp line bobs up and down.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .align(Alignment.BottomStart),
        ) {
            // Maps sine from -1..1 to 0..1, then scales it by the strip height left above the 2dp
            // line (3dp - 2dp = 1dp). For example, lineAnim 0.25 gives sin(π/2) = 1 and y = 1dp,
            // the lowest spot; 0.75 gives y = 0, the top.
            val y = ((sin(lineAnim * 2 * Math.PI).toFloat() + 1) / 2) * (size.height - 2.dp.toPx())
            // Full-width, 2dp-tall line in 70% white, with corners rounded to half its height.
            drawRoundRect(color = Color.White.copy(alpha = 0.7f), topLeft = Offset(0f, y), size = Size(size.width, 2.dp.toPx()), cornerRadius = CornerRadius(1.dp.toPx()))
        }

        // statusBarsPadding keeps the controls below the status bar inset, so they use only what
        // is left of the 64dp height.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circular 40dp tap target; clip comes before clickable so the ripple stays round.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { store.callMinimized.value = false },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.UnfoldMore,
                    contentDescription = stringResource(R.string.expand_call),
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }

            // weight(1f) takes all the width between the expand button and the matching spacer.
            Text(
                text = timerText,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            // Balances the expand button so the timer stays centered
            Spacer(modifier = Modifier.size(40.dp))
        }
    }
}

/**
 * Bar for a minimized group call; the caller decides what expanding and leaving do.
 */
@Composable
fun MinimizedRoomCallBar(
    call: VaskGroupCall,
    startMillis: Long,
    onExpand: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Group call",
) {
    // Same once-per-second ticker as above, restarted when call.id changes.
    var timerTick by remember { mutableStateOf(0L) }
    LaunchedEffect(call.id) {
        while (true) {
            timerTick = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // Whole seconds since startMillis; a startMillis of 0 or less shows 0. Before the first tick,
    // timerTick is 0, so the difference is negative and coerceAtLeast turns it into 0.
    val elapsed = remember(call.id, timerTick) {
        if (startMillis <= 0L) 0L else ((timerTick - startMillis) / 1000L).coerceAtLeast(0L)
    }
    // Shows minutes within the hour and seconds, without hours. For example, 3725 s gives 3725 %
    // 3600 / 60 = 2 and 3725 % 60 = 5, so the text is "02:05".
    val timerText = "%02d:%02d".format(elapsed % 3600L / 60L, elapsed % 60L)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(miniCallBarCollapsedHeight)
            .background(miniCallBarBackgroundColor),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onExpand),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.UnfoldMore,
                    contentDescription = stringResource(R.string.expand_call),
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }

            // The weighted column takes the space between the two 40dp buttons and centers the
            // title above the timer.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Kept to one line with an ellipsis so a long title cannot make the row taller
                // than the bar.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = timerText,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }

            // Red circular leave button; its 40dp width matches the expand button, so the column
            // stays centered.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFD32F2F))
                    .clickable(onClick = onLeave),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Phone,
                    contentDescription = stringResource(R.string.leave),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
