/*
 * Handles the result of one image save. A successful save reports the kind "photo" together with
 * the photoUri fixed at construction. A failed save passes the exception's message, which may be
 * null, to setCameraErrorText.
 */
package com.lorranex.android.chat

import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

class VaskCameraCaptureActivityVaskCameraCaptureContentClosure3x3x5x1x1 internal constructor(
    private val onCaptured: (String, Uri) -> Unit,
    private val photoUri: Uri,
    private val errorText: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The save result is not read, so the Uri reported is always the one supplied at
        // construction.
        onCaptured("photo", photoUri)
    }

    override fun onError(exception: ImageCaptureException) {
        setCameraErrorText(errorText, exception.message)
    }
}
