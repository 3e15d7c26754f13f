/*
 * Runs when the surrounding disposable effect leaves composition. It unbinds all use cases from
 * the camera provider held in the shared state, if that provider is not null.
 */
package com.lorranex.android.chat

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class VaskCameraCaptureActivityVaskCameraCaptureContentLambdaLambdaInlinedOnDisposeClosure16x15x1(
    private val disposableEffectScope: DisposableEffectScope,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from reading the provider or unbinding, so disposal
        // itself never throws.
        runCatching {
            readCameraProvider(cameraProvider)?.unbindAll()
        }
    }
}
