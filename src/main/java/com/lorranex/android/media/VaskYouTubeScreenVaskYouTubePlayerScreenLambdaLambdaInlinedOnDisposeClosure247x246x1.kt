/*
 * Undoes the player wiring when the effect is disposed: it detaches the video surface from the
 * ExoPlayer and then unregisters the playback listener.
 */
package com.lorranex.android.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure247x246x1(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: VaskYouTubeScreenVaskYouTubePlayerScreenListenerClosure5x1x1,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step has its own runCatching, so a failure while clearing the surface still lets
        // the listener removal run, and dispose never throws.
        runCatching { player.clearVideoSurface() }
        runCatching { player.removeListener(listener) }
    }
}
