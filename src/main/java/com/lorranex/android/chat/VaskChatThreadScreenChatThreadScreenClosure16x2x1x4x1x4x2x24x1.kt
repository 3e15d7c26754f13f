/*
 * When invoked, sends the message's local image attachment to the backend's image-translate
 * endpoint and records the outcome in imageTranslations under the message id. It runs only when
 * both a session token and a file path exist; otherwise it does nothing. On a new thread it
 * downsamples the image, re-encodes it as JPEG and then Base64, POSTs it as JSON with the device
 * language, and reads the "translated" field. The wrapped success or failure is posted to the main
 * looper, where the x1x1x1 closure receives it.
 */
package com.lorranex.android.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.ui.toFilePath
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x24x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage,
    private val imageTranslations: SnapshotStateMap<String, String>,
    private val chatId: String,
    private val boxScope: BoxScope
) : () -> Unit {
    override fun invoke() {
        val token = store.currentSessionToken()
        val imagePath = message.attachmentLocalUri?.toFilePath()
        if (token != null && imagePath != null) {
            // An empty entry is written for the message before the thread starts, so the map
            // already has a key for it while the request runs.
            imageTranslations[message.id] = ""
            val nodeBaseUrl = store.attachmentNodeBaseUrlForChat(chatId)
            // A chat-specific node URL takes precedence over the general backend URL. Trailing
            // slashes are trimmed so the joined path has a single slash: "base/" becomes "base".
            val backendBase = (nodeBaseUrl ?: store.backendApiBaseUrl()).trimEnd('/')
            Thread {
                // Any exception from decoding, the network or JSON parsing ends up as a failure in
                // result instead of escaping the thread.
                val result = runCatching {
                    // This bounds-only decode fills outWidth and outHeight without allocating
                    // pixels, so the scale can be chosen first.
                    val bmOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(imagePath, bmOptions)
                    // The longest side is divided by 1024, with a floor of 1. For example,
                    // 4000x3000 gives 3, and 800x600 gives 0, which is raised to 1.
                    val sampleSize = max(1, max(bmOptions.outWidth, bmOptions.outHeight) / 1024)
                    val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    // A null decode, such as from an unreadable file, becomes an exception and so
                    // a failure result.
                    val decoded = BitmapFactory.decodeFile(imagePath, decodeOptions)
                        ?: throw RuntimeException("Failed to decode image")
                    val jpegStream = ByteArrayOutputStream()
                    decoded.compress(Bitmap.CompressFormat.JPEG, 80, jpegStream)
                    decoded.recycle()
                    // NO_WRAP keeps line breaks out of the Base64 text placed in the JSON string.
                    val b64 = Base64.encodeToString(jpegStream.toByteArray(), Base64.NO_WRAP)
                    val conn = (URL("$backendBase/ai/image-translate")
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Authorization", "Bearer $token")
                        doOutput = true
                        connectTimeout = 30000
                        readTimeout = 90000
                    }
                    conn.outputStream.use { os ->
                        val payload = JSONObject()
                            .put("imageBase64", b64)
                            .put("targetLanguage", Locale.getDefault().language)
                            .toString()
                        os.write(payload.toByteArray())
                    }
                    // Any 2xx response is parsed, and optString yields an empty string if
                    // "translated" is absent. Other codes throw with the error body, or "HTTP
                    // <code>" when there is no error stream.
                    if (conn.responseCode in 200..299) {
                        JSONObject(conn.inputStream.bufferedReader().readText())
                            .optString("translated")
                    } else throw RuntimeException("Server error: ${conn.errorStream?.let { es -> es.bufferedReader().readText() } ?: "HTTP ${conn.responseCode}"}")
                }
                // Deliver the outcome on the main thread
                Handler(Looper.getMainLooper()).post(
                    VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x24x1x1x1(imageTranslations, message, result)
                )
            }.start()
        }
    }
}
