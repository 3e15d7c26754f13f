/*
 * Calls the supplied saveProgress callback when Compose disposes this effect, so progress is saved
 * as the effect leaves composition.
 */
package com.lorranex.android.media

import androidx.compose.runtime.DisposableEffectResult

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure239x238x1(
    private val saveProgress: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        saveProgress()
    }
}
