/*
 * Small accessors over Compose MutableState used by the camera screens, plus captureImage, which
 * takes a photo into a temporary file and then copies it to its final file. captureImage turns
 * isCapturing and isFlashing on before the CameraX call, and the callback clears both on success
 * and on error, so every started capture frees the shutter again. isProcessing is true only around
 * the file copy. On a successful copy the function stores photoUri in capturedUri, unbinds every
 * use case of the provider held in cameraProvider, and reports the photo.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.Executor

/** The camera provider once CameraX has handed it over, else null (capture screen). */
internal fun readCameraProvider(cameraProvider: MutableState<ProcessCameraProvider?>): ProcessCameraProvider? =
    cameraProvider.value

/** The camera provider of the attachment sheet's live preview, else null. */
internal fun getCameraProvider(cameraProviderState: MutableState<ProcessCameraProvider?>): ProcessCameraProvider? =
    cameraProviderState.value

/** Shows a capture error; a null message hides the error line. */
internal fun setCameraErrorText(errorText: MutableState<String?>, message: String?) {
    errorText.value = message
}

/**
 * Takes one photo: it is written to [tempFile] first and copied to [outputFile] once saved, then
 * reported as "photo" with [photoUri]. Presses are ignored while a capture runs or before the
 * use case is bound; a failure shows its message and frees the shutter again.
 */
internal fun captureImage(
    imageCapture: MutableState<ImageCapture?>,
    capturedUri: MutableState<Uri?>,
    isFlashing: MutableState<Boolean>,
    errorText: MutableState<String?>,
    isCapturing: MutableState<Boolean>,
    outputFile: File,
    executor: Executor,
    onCaptured: (String, Uri) -> Unit,
    context: Context,
    photoUri: Uri,
    tempFile: File,
    tempUri: Uri,
    isProcessing: MutableState<Boolean>,
    cameraProvider: MutableState<ProcessCameraProvider?>,
) {
    val capture = imageCapture.value ?: return
    // isCapturing is cleared in both callbacks, so a press during a capture is dropped, not
    // queued.
    if (isCapturing.value) return
    isCapturing.value = true
    isFlashing.value = true
    // Clears any earlier error before the new attempt.
    setCameraErrorText(errorText, null)
    val options = ImageCapture.OutputFileOptions.Builder(tempFile).build()
    capture.takePicture(options, executor, object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
            isFlashing.value = false
            isProcessing.value = true
            // The runCatching result holds delete()'s Boolean, so a false from delete still counts
            // as success; only an exception from the copy or the delete makes it fail.
            val copied = runCatching {
                tempFile.copyTo(outputFile, overwrite = true)
                tempFile.delete()
            }
            isProcessing.value = false
            isCapturing.value = false
            if (copied.isSuccess) {
                capturedUri.value = photoUri
                // A null provider skips the unbind, but the photo is still reported.
                readCameraProvider(cameraProvider)?.unbindAll()
                onCaptured("photo", photoUri)
            } else {
                // The photo stays in the temporary file, which is still a usable result.
                capturedUri.value = tempUri
                onCaptured("photo", tempUri)
            }
        }

        override fun onError(exception: ImageCaptureException) {
            isFlashing.value = false
            isCapturing.value = false
            setCameraErrorText(errorText, exception.message)
        }
    })
}
