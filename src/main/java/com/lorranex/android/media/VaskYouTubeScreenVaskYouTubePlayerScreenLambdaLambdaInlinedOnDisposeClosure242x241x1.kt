/*
 * Clears the shared VaskVideoMedia.screenVisible flag when Compose disposes this effect result.
 */
package com.lorranex.android.media

import androidx.compose.runtime.DisposableEffectResult

class VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaInlinedOnDisposeClosure242x241x1 : DisposableEffectResult {
    override fun dispose() {
        VaskVideoMedia.screenVisible = false
    }
}
