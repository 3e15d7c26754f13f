/*
 * Composables for a chat thread's chrome: a round header icon button, a popover that lets the user
 * choose between an audio call and a video call, and the "typing" and "recording" status pills.
 * Each indicator runs an endless coroutine that flips one boolean on a fixed interval.
 * animateFloatAsState then eases every dot or bar toward the new target with its own start delay,
 * which makes the motion ripple across the elements.
 */
package com.lorranex.android.chat

import androidx.annotation.StringRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

/**
 * The IconButton gives a 42 dp touch target around a 38 dp filled accent circle. The icon's
 * content description comes from labelRes, so screen readers announce the label rather than the
 * graphic.
 */
@Composable
internal fun ChatHeaderIconButton(icon: androidx.compose.ui.graphics.vector.ImageVector, @StringRes labelRes: Int, tint: Color = Color.White, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(42.dp)
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(VaskColors.accentBlue, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = stringResource(labelRes), modifier = Modifier.size(20.dp), tint = tint)
        }
    }
}

@Composable
fun VaskCallChoicePopover(onDismiss: () -> Unit, onAudio: () -> Unit, onVideo: () -> Unit) {
    // IntOffset is in pixels, so the 48 dp drop below the top-end anchor is converted with the
    // current density before use.
    val topPadding = 48.dp
    // Because the popup is focusable, outside taps and back presses call onDismiss. Choosing audio
    // or video only calls onAudio or onVideo, so closing the popover then is up to the caller.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(
            x = 0,
            y = LocalDensity.current.run { topPadding.roundToPx() }
        ),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        Surface(
            modifier = Modifier.width(250.dp),
            shape = RoundedCornerShape(24.dp),
            color = if (VaskColors.dark) Color(0xF0192430) else Color(0xF8FFFFFF),
            tonalElevation = 8.dp,
            shadowElevation = 18.dp
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                VaskCallChoiceRow(Icons.Filled.Call, R.string.audio_call, onAudio)
                // A 1 dp divider inset 8 dp on each side, drawn in the secondary text colour at
                // 25% alpha.
                Box(modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .height(1.dp)
                    .fillMaxWidth()
                    .background(VaskColors.secondaryText.copy(0.25f)))
                VaskCallChoiceRow(Icons.Filled.Videocam, R.string.video_call, onVideo)
            }
        }
    }
}

/**
 * Clipping comes before clickable so the ripple stays inside the rounded shape. Padding comes
 * after it so the padded area is also tappable. The icon has a null content description because
 * the text label already names the action.
 */
@Composable
fun VaskCallChoiceRow(icon: androidx.compose.ui.graphics.vector.ImageVector, @androidx.annotation.StringRes labelRes: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = VaskColors.accentBlue)
        Spacer(modifier = Modifier.size(16.dp))
        Text(text = stringResource(labelRes), color = VaskColors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun TypingIndicator() {
    var bounce by remember { mutableStateOf(false) }
    // Flips the dot position every 500 ms for as long as the indicator is shown
    LaunchedEffect(Unit) { while (true) { bounce = !bounce; kotlinx.coroutines.delay(500) } }
    Row(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(VaskColors.cardBackground.copy(alpha = 0.6f)).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.typing), color = VaskColors.secondaryText, fontSize = 12.sp)
        // The list is constant, so every recomposition makes the same three animateFloatAsState
        // calls in the same order, and each dot keeps its own animation state.
        listOf(0, 150, 300).forEach { dly ->
            val offset by animateFloatAsState(targetValue = if (bounce) -8f else 0f, animationSpec = tween(durationMillis = 400, delayMillis = dly))
            Box(modifier = Modifier.size(7.dp).offset(y = offset.dp).clip(CircleShape).background(VaskColors.secondaryText))
        }
    }
}

@Composable
internal fun RecordingIndicator() {
    var animate by remember { mutableStateOf(false) }
    // Flips the bar heights every 600 ms for as long as the indicator is shown
    LaunchedEffect(Unit) { while (true) { animate = !animate; kotlinx.coroutines.delay(600) } }
    Row(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(VaskColors.cardBackground.copy(alpha = 0.6f)).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.recording_audio), color = VaskColors.destructiveRed, fontSize = 11.sp, modifier = Modifier.padding(end = 2.dp))
        // Each value is that bar's full height in dp. A bar animates between full height and 40%
        // of it, so the first bar moves between 16 dp and 6.4 dp.
        listOf(16f, 8f, 20f, 10f, 14f).forEachIndexed { i, maxH ->
            val h by animateFloatAsState(targetValue = if (animate) maxH else maxH * 0.4f, animationSpec = tween(durationMillis = 500, delayMillis = i * 80))
            Box(modifier = Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(2.dp)).background(VaskColors.destructiveRed))
        }
    }
}
