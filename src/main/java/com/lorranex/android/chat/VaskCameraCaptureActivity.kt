/*
 * Runs the camera capture screen and reports its outcome through the activity result. Photo and
 * video target files under filesDir/camera are exposed as FileProvider URIs and passed to
 * VaskCameraCaptureContent. onResult finishes with RESULT_OK and puts the URI string and the kind
 * in the extras, while onClose finishes with RESULT_CANCELED.
 */
package com.lorranex.android.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import java.io.File

class VaskCameraCaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cameraDir = File(filesDir, "camera").apply { mkdirs() }
        // Millisecond timestamps give each launch new file names, and the files themselves are not
        // created here.
        val photoFile = File(cameraDir, "vask-camera-${System.currentTimeMillis()}.jpg")
        val videoFile = File(cameraDir, "vask-video-${System.currentTimeMillis()}.mp4")
        // getUriForFile throws unless a FileProvider with this authority covers the camera
        // directory.
        val photoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", photoFile)
        val videoUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", videoFile)

        fun finishWith(kind: String, uri: Uri) {
            setResult(
                RESULT_OK,
                Intent().putExtra(RESULT_URI, uri.toString()).putExtra(RESULT_KIND, kind),
            )
            finish()
        }

        setContent {
            VaskCameraCaptureContent(
                photoFile = photoFile,
                photoUri = checkNotNull(photoUri),
                videoFile = videoFile,
                videoUri = checkNotNull(videoUri),
                onResult = ::finishWith,
                onClose = {
                    setResult(RESULT_CANCELED)
                    finish()
                },
            )
        }
    }

    companion object {
        const val RESULT_URI = "result_uri"
        const val RESULT_KIND = "result_kind"
    }
}
