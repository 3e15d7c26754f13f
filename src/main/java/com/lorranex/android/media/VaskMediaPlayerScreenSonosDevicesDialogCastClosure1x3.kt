package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the dialog state once a cast has begun.
 */
internal class VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x3(
    private val volume: Int?,
    private val activeVolume: MutableState<Float>,
    private val playingOnSpeaker: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    // Falls back to a volume of 50 when the speaker reported none.
    override suspend fun invoke(scope: CoroutineScope) {
        activeVolume.value = (volume ?: 50).toFloat()
        // The speaker is assumed to be playing once the cast starts.
        playingOnSpeaker.value = true
    }
}
