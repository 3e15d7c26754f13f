/*
 * Holds the fourteen values one capture action needs and, when invoked with no arguments, passes
 * every one of them by name, unchanged, to captureImage. The closure itself keeps no state of its
 * own and adds no logic. The shared MutableState fields are the same instances the caller holds,
 * so whatever captureImage writes into them is seen by everyone holding those states.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.Executor

class VaskCameraCaptureActivityLambda6(
    private val outputFile: File,
    private val executor: Executor,
    private val context: Context,
    private val tempFile: File,
    private val imageCapture: MutableState<ImageCapture?>,
    private val capturedUri: MutableState<Uri?>,
    private val isFlashing: MutableState<Boolean>,
    private val onCaptured: (String, Uri) -> Unit,
    private val photoUri: Uri,
    private val errorText: MutableState<String?>,
    private val isCapturing: MutableState<Boolean>,
    private val isProcessing: MutableState<Boolean>,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
    private val tempUri: Uri,
) : () -> Unit {
    override fun invoke() {
        // Each argument is bound by name, so the order here need not match the constructor's
        // order.
        captureImage(
            imageCapture = imageCapture,
            capturedUri = capturedUri,
            isFlashing = isFlashing,
            errorText = errorText,
            isCapturing = isCapturing,
            outputFile = outputFile,
            executor = executor,
            onCaptured = onCaptured,
            context = context,
            photoUri = photoUri,
            tempFile = tempFile,
            tempUri = tempUri,
            isProcessing = isProcessing,
            cameraProvider = cameraProvider,
        )
    }
}
