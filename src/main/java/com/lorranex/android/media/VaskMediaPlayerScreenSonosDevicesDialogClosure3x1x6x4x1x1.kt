/*
 * Sends the slider volume to the speaker; toInt drops the fraction, so 37.8 is sent as 37.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaskMediaPlayerScreenSonosDevicesDialogClosure3x1x6x4x1x1(
    private val speaker: SonosSpeaker,
    private val activeVolume: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SonosClient.setVolume(speaker, activeVolume.value.toInt())
    }
}
