/*
 * The value of playingOnSpeaker at the moment the coroutine runs decides between SonosClient.play
 * and SonosClient.pause, so the flag must be set before this runs.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaskMediaPlayerScreenSonosDevicesDialogClosure3x1x6x1x1x1(
    private val speaker: SonosSpeaker,
    private val playingOnSpeaker: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    // Sends the current play state to the speaker.
    override suspend fun invoke(scope: CoroutineScope) {
        if (playingOnSpeaker.value) {
            SonosClient.play(speaker)
        } else {
            SonosClient.pause(speaker)
        }
    }
}
