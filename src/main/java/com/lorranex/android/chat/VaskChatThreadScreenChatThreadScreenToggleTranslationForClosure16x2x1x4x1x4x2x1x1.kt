/*
 * Toggles a translation for one message, held in a snapshot state map keyed by message id. A shown
 * value is removed, a cached value is restored at once, and otherwise the text is POSTed with the
 * session token to a translate-text endpoint on a new thread. The outcome, either translated text
 * or an "Error: " message, is written into the map on the main looper, and only successful text is
 * cached per message and language.
 */
package com.lorranex.android.chat

import android.os.Handler
import android.os.Looper

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal class VaskChatThreadScreenChatThreadScreenToggleTranslationForClosure16x2x1x4x1x4x2x1x1(
    private val textTranslations: SnapshotStateMap<String, String>,
    private val message: VaskMessage,
    private val store: VaskLocalDataStore,
    private val systemLanguage: String?,
    private val boxScope: BoxScope,
    private val chatId: String
) : (String) -> Unit {
    override fun invoke(textToTranslate: String) {
        val currentTranslation = textTranslations[message.id]
        // An empty entry means a translation is still loading
        if (currentTranslation != "") {
            // 1. Is it already showing? Toggle it OFF
            if (currentTranslation != null) {
                // Removing the key hides the translation, and the next call goes on to the cache
                // or network path.
                textTranslations.remove(message.id)
            } else {
                // 2. Is it in the cache? Instantly toggle it ON!
                val cached = store.cachedMessageTranslation(message.id, systemLanguage!!)
                if (cached != null) {
                    textTranslations[message.id] = cached
                } else {
                    // 3. Not cached? Fetch from server
                    val token = store.currentSessionToken()
                    // With no session token or only blank text, nothing is stored, so the entry
                    // stays absent and the tap has no visible effect.
                    if (token != null && textToTranslate.isNotBlank()) {
                        // Setting the loading marker first makes repeated taps fall through the
                        // outer check until the background result replaces it.
                        textTranslations[message.id] = ""
                        Thread {
                            val translationResult = runCatching {
                                // A chat-specific node URL wins over the general backend URL, and
                                // trimming a trailing slash keeps the joined path to a single
                                // slash.
                                val baseUrl = store.attachmentNodeBaseUrlForChat(chatId) ?: store.backendApiBaseUrl()
                                val url = "${baseUrl.trimEnd('/')}/ai/translate-text"
                                val connection = URL(url).openConnection() as HttpURLConnection
                                connection.requestMethod = "POST"
                                connection.setRequestProperty("Content-Type", "application/json")
                                connection.setRequestProperty("Authorization", "Bearer $token")
                                connection.doOutput = true
                                connection.connectTimeout = 15000
                                connection.readTimeout = 60000

                                connection.outputStream.use { outputStream ->
                                    val bodyJson = JSONObject().apply {
                                        put("text", textToTranslate)
                                        put("targetLanguage", systemLanguage)
                                        put("messageId", message.id)
                                    }
                                    outputStream.write(bodyJson.toString().toByteArray(Charsets.UTF_8))
                                }

                                // Non-2xx codes become an exception whose message carries the
                                // error body, or the code when there is none, e.g. "Server error:
                                // HTTP 500".
                                if (connection.responseCode !in 200..299) {
                                    val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                                    throw RuntimeException("Server error: ${errorText ?: "HTTP ${connection.responseCode}"}")
                                }

                                val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).readText())
                                json.optString("translated")
                            }
                            // Posting to the main looper makes the snapshot map write and the
                            // cache write happen on the main thread.
                            val mainExecutor = Handler(Looper.getMainLooper())
                            mainExecutor.post {
                                val prefix = "Error: "
                                val exception = translationResult.exceptionOrNull()
                                val text = if (exception != null) {
                                    "$prefix${exception.message}"
                                } else {
                                    translationResult.getOrThrow()
                                }
                                textTranslations[message.id] = text
                                // Errors are shown but kept out of the cache, so hiding them and
                                // toggling again retries the request.
                                if (!text.startsWith("Error:")) {
                                    store.cacheMessageTranslation(message.id, systemLanguage!!, text)
                                }
                            }
                        }.start()
                    }
                }
            }
        }
    }
}
