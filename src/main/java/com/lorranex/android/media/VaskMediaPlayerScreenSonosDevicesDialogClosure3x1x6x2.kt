/*
 * Draws the play/pause toggle icon in primary text colour: Pause while playingOnSpeaker is true,
 * PlayArrow otherwise. Because the state value is read during composition, the icon is redrawn
 * when the flag flips.
 */
package com.lorranex.android.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.ui.VaskColors

internal class VaskMediaPlayerScreenSonosDevicesDialogClosure3x1x6x2(
    private val playingOnSpeaker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // contentDescription is null, so the icon has no spoken label.
        Icon(
            imageVector = if (playingOnSpeaker.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = VaskColors.primaryText,
        )
    }
}
