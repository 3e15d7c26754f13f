/*
 * Cleanup for the overlay's disposable effect. It unbinds the call video renderers from the local
 * store, then releases the preview renderer and ignores any failure from that release.
 */
package com.lorranex.android.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import org.webrtc.SurfaceViewRenderer

class VaskIncomingCallOverlayIncomingCallOverlayLambdaLambdaInlinedOnDisposeClosure16x15x1(
    private val store: VaskLocalDataStore,
    private val scope: DisposableEffectScope,
    private val previewRenderer: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        store.bindCallVideoRenderers(null, null)
        runCatching { previewRenderer.value?.release() }
    }
}
