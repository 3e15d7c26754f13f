/*
 * Effect cleanup for a CameraX preview: on dispose it unbinds all use cases from the provider
 * resolved from the shared state.
 */
package com.lorranex.android.chat

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class CameraXPreviewUnbinder(
    scope: DisposableEffectScope,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            // If no provider is resolved, the unbind is skipped.
            getCameraProvider(cameraProviderState)?.unbindAll()
        }
    }

}
