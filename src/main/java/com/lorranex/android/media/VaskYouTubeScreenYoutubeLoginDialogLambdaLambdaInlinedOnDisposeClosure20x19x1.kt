/*
 * When the Compose effect is disposed, destroys the held WebView and ignores any exception thrown
 * by destroy.
 */
package com.lorranex.android.media

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class VaskYouTubeScreenYoutubeLoginDialogLambdaLambdaInlinedOnDisposeClosure20x19x1(
    private val scope: DisposableEffectScope,
    private val webView: WebView,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { webView.destroy() }
    }
}
