/*
 * Applies a finished scan: speakers is replaced by found, an empty result clears the list, and
 * scanning is reset to false after the list is set.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaskMediaPlayerScreenSonosDevicesDialogRescanClosure1x1(
    private val found: List<SonosSpeaker>,
    private val speakers: MutableState<List<SonosSpeaker>>,
    private val scanning: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        speakers.value = found
        scanning.value = false
    }
}
