/*
 * When run as a coroutine, it stores a fixed user-facing message in errorState saying that the
 * playback link could not be created.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x1(
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        errorState.value = "Не удалось создать ссылку воспроизведения"
    }
}
