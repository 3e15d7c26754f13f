/*
 * Transcribes a message's audio. On a background thread it reads the local file, Base64-encodes it
 * into a JSON POST to the transcription endpoint, and stores the returned text or an error string
 * in audioTranscriptions under the message id.
 */
package com.lorranex.android.chat

import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.ui.toFilePath
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x21x1(
    private val message: VaskMessage,
    private val audioTranscriptions: SnapshotStateMap<String, String>,
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val boxScope: BoxScope
) : () -> Unit {
    override fun invoke() {
        // Prefers the audio URI, then the attachment URI; if neither gives a path, nothing is
        // written or sent.
        val audioPath = message.audioLocalUri?.toFilePath()
            ?: message.attachmentLocalUri?.toFilePath()
            ?: return
        // An empty entry stands for the message until the post below replaces it.
        audioTranscriptions[message.id] = ""
        val token = store.currentSessionToken()
        // Uses the chat's attachment node when one is returned, otherwise the general backend API
        // base URL.
        val baseUrl = (store.attachmentNodeBaseUrlForChat(chatId) ?: store.backendApiBaseUrl()).trimEnd(*charArrayOf())
        // Upload the audio off the main thread, then publish the result back on the main looper
        Thread {
            // Any failure inside becomes a failed Result, including file reads, timeouts and the
            // HTTP error thrown below.
            val result = runCatching {
                val audioBytes = File(audioPath).readBytes()
                val audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
                val connection = URL("$baseUrl/ai/transcribe-audio").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.doOutput = true
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.outputStream.use { output ->
                    val body = JSONObject().put("audioBase64", audioBase64).toString()
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                // For a non-2xx code, the error body text is used if present, else the status
                // code, so a 401 with no body is shown as "Error: Whisper: HTTP 401".
                if (code !in 200..299) {
                    val err = connection.errorStream?.reader()?.readText()
                    throw RuntimeException("Whisper: ${err ?: "HTTP ${connection.responseCode}"}")
                }
                // optString returns an empty string when the response has no text field.
                JSONObject(connection.inputStream.reader().readText()).optString("text")
            }
            Handler(Looper.getMainLooper()).post {
                val exception = result.exceptionOrNull()
                audioTranscriptions[message.id] = if (exception != null) {
                    "Error: ${exception.message}"
                } else {
                    result.getOrThrow()
                }
            }
        }.start()
    }
}
