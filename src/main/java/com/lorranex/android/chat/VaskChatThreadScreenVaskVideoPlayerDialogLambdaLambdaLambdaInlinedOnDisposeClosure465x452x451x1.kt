/*
 * On dispose, releases player and frees its resources, so it must not be used afterward.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VaskChatThreadScreenVaskVideoPlayerDialogLambdaLambdaLambdaInlinedOnDisposeClosure465x452x451x1(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() = player.release()
}
