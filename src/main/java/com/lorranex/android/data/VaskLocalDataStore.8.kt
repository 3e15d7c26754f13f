package com.lorranex.android.data

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorranex.android.R
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.chat.VaskAttachmentController
import com.lorranex.android.chat.VaskGroupChatController
import com.lorranex.android.network.VaskBackendClient
import java.io.File
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/**
 * Process-wide singleton. Build it only through getInstance so every caller shares one backend
 * client and one set of controllers.
 */
class VaskLocalDataStore private constructor(
    context: Context,
) {
    private val backendClient = VaskBackendClient(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The token lambda runs again on every call, so the call controller always sees the latest
     * token. It prefers currentSessionToken and falls back to sessionToken.
     */
    private val callController = VaskCallController(context, backendClient) { currentSessionToken() ?: sessionToken() }
    private val callRepository = VaskCallRepository(backendClient)
    private val groupChatController = VaskGroupChatController(context, backendClient)
    private val attachmentController = VaskAttachmentController(context, backendClient)

    // Voice profile status — loaded lazily
    val voiceProfileStatus = mutableStateOf<VoiceProfileStatus?>(null)

    // ── Library offline cache ────────────────────────────────────────────────
    internal val libraryCache = VaskLocalPersistence(context)

    companion object {
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                // The second null check inside the lock keeps two threads that both saw null from
                // each building an instance. The application context is kept so the singleton
                // never holds onto an Activity.
                instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
            }

        // Returns null until getInstance has run at least once, and never creates the store.
        fun peekInstance(): VaskLocalDataStore? = instance
    }

    fun startScreenShare(resultCode: Int, data: android.content.Intent, onResult: (Int) -> Unit) {
        callController.startScreenShare(resultCode, data, onResult)
    }
    fun stopScreenShare() = callController.stopScreenShare()

    fun fetchTranslatorProviders(onResult: (() -> Unit)? = null) {
        callController.translatorController.fetchProviders(onResult)
    }

    fun requestTranslator(
        callId: String,
        providerId: String?,
        sourceLanguage: String = "auto",
        targetLanguage: String = "en",
        voiceClone: Boolean = false,
        onResult: (String?) -> Unit = {},
    ) {
        callController.translatorController.requestTranslator(callId, providerId, sourceLanguage, targetLanguage, voiceClone, onResult)
    }

    fun stopTranslator(callId: String, onResult: (String?) -> Unit = {}) {
        callController.translatorController.stopTranslator(callId, onResult)
    }

    fun checkVoiceProfile(onResult: (VoiceProfileStatus?, String?) -> Unit) {
        val token = sessionToken()
        // With no token the callback runs at once on the caller's thread. On the network path it
        // runs later, on the main thread.
        if (token.isNullOrBlank()) { onResult(null, "Not authenticated"); return }
        Thread {
            try {
                val resp = callRepository.checkVoiceProfile(token)
                val status = VoiceProfileStatus(
                    registered = resp.optBoolean("registered", false),
                    createdAt = resp.optString("createdAt", null).takeIf { it != "null" },
                )
                // Posting to the main looper means the Compose state and the callback are both
                // updated on the UI thread, never on the worker.
                mainHandler.post { voiceProfileStatus.value = status; onResult(status, null) }
            } catch (e: Exception) {
                mainHandler.post { onResult(null, e.message ?: "Unknown error") }
            }
        }.start()
    }

    fun uploadVoiceProfile(wavBytes: ByteArray, onResult: (VoiceProfileStatus?, String?) -> Unit) {
        val token = sessionToken()
        if (token.isNullOrBlank()) { onResult(null, "Not authenticated"); return }
        Thread {
            try {
                val resp = callRepository.uploadVoiceProfile(token, wavBytes)
                val status = VoiceProfileStatus(
                    registered = resp.optBoolean("registered", true),
                    createdAt = resp.optString("createdAt", null).takeIf { it != "null" },
                )
                mainHandler.post { voiceProfileStatus.value = status; onResult(status, null) }
            } catch (e: Exception) {
                mainHandler.post { onResult(null, e.message ?: "Upload failed") }
            }
        }.start()
    }

    fun deleteVoiceProfile(onResult: (Boolean, String?) -> Unit) {
        val token = sessionToken()
        if (token.isNullOrBlank()) { onResult(false, "Not authenticated"); return }
        Thread {
            try {
                callRepository.deleteVoiceProfile(token)
                // The observable status is reset to unregistered without asking the server again.
                mainHandler.post { voiceProfileStatus.value = VoiceProfileStatus(false, null); onResult(true, null) }
            } catch (e: Exception) {
                mainHandler.post { onResult(false, e.message ?: "Delete failed") }
            }
        }.start()
    }

    fun bindCallVideoRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        callController.bindCallVideoRenderers(local, remote)
    }

    fun startIncomingCallPreview(front: Boolean = true): Boolean =
        callController.startIncomingCallPreview(front)

    val eglBaseContext: org.webrtc.EglBase.Context?
        get() = callController.eglBaseContext

    fun hasRemoteVideo(): Boolean = callController.hasRemoteVideo()

    fun remoteScreenShareSignaled(): Boolean = callController.remoteScreenShareActive.value

    var autoTurnDebugForcedRegion: String
        get() = callController.autoTurnDebugForcedRegion
        set(value) { callController.autoTurnDebugForcedRegion = value }

    fun saveNodePreference(value: String) {
        // With no session this returns quietly, so nothing is saved and nothing is reported.
        val token = currentSessionToken() ?: return
        // A blank selection is stored as "auto".
        val nodeValue = value.ifBlank { "auto" }
        Thread {
            // Errors are only logged. The caller gets no result either way.
            runCatching {
                backendClient.saveNodePreference(token, nodeValue)
            }.onFailure { e ->
                android.util.Log.w("VaskStore", "saveNodePreference failed: ${e.message}")
            }
        }.start()
    }

    fun acquireBookAttachment(
        chatId: String,
        messageId: String,
        sourceId: String,
        acquisitionId: String,
        format: String,
        onResult: (Int?) -> Unit,
    ) {
        val token = sessionToken()
        if (token == null) {
            onResult(R.string.session_expired)
            return
        }
        authenticatedJson(
            "bots/books/acquire",
            "POST",
            token,
            JSONObject()
                .put("chatId", chatId)
                .put("messageId", messageId)
                .put("sourceId", sourceId)
                .put("acquisitionId", acquisitionId)
                .put("format", format),
        )
        onResult(null)
    }

    fun uploadAttachment(
        uri: Uri,
        displayName: String,
        contentType: String,
        chatId: String,
        caption: String? = null,
        onResult: (Int?) -> Unit,
    ) {
        // The chat id alone decides whether the group or the one-to-one upload path is used.
        if (isGroupChat(chatId)) {
            // Group chats upload through the group chat controller
            groupChatController.uploadGroupAttachment(
                chatId, uri, displayName, contentType,
                caption = caption,
            ) { _, err -> onResult(err) }
        } else {
            attachmentController.uploadAttachment(uri, displayName, contentType, chatId, caption = caption, onResult = onResult)
        }
    }

    fun shareableAttachmentUri(uri: Uri): Uri {
        return attachmentController.shareableAttachmentUri(uri)
    }

    fun uploadAudioAttachment(file: File, duration: Long, chatId: String, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            groupChatController.uploadGroupAttachment(
                chatId, Uri.fromFile(file), file.name, "audio/mp4", duration.toInt(),
            ) { _, err -> onResult(err) }
        } else {
            attachmentController.uploadAudioAttachment(file, duration, chatId, onResult)
        }
    }

    fun downloadAttachment(message: VaskMessage, onResult: (Uri?, Int?) -> Unit) {
        if (isGroupChat(message.chatId)) {
            // A group message without an attachment id fails straight away with the download
            // error.
            val attachmentId = message.attachmentId ?: return onResult(null, R.string.failed_to_download_attachment)
            groupChatController.downloadGroupAttachment(
                message.chatId, attachmentId, message.attachmentFileName ?: "attachment",
            ) { uri, err ->
                // Store the local URI in the matching group message
                if (uri != null) {
                    // The first cached group message with the same attachment id gets the local
                    // URI, so later reads can open the file without downloading it again.
                    val msg = groupChatController.messages(message.chatId).firstOrNull { it.attachmentId == attachmentId }
                    if (msg != null) {
                        groupChatController.replaceMessage(msg.copy(attachmentUri = uri.toString()))
                    }
                }
                // The result is passed on whether or not a matching message was found to update.
                onResult(uri, err)
            }
        } else {
            attachmentController.downloadAttachment(message, onResult)
        }
    }

    fun downloadAttachmentById(
        chatId: String,
        attachmentId: String,
        fileName: String,
        onResult: (Uri?, Int?) -> Unit,
    ) {
        attachmentController.downloadAttachmentById(attachmentId, fileName, chatId, onResult)
    }

    fun audioDurationSeconds(file: File): Long? {
        // A missing file gives null without creating a MediaPlayer.
        if (!file.exists()) return null
        val player = MediaPlayer()
        return runCatching {
            player.setDataSource(file.absolutePath)
            player.prepare()
            (player.duration / 1000L).coerceAtLeast(1L)
        }.also { runCatching { player.release() } }.getOrNull()
    }

    // ── Library track list ───────────────────────────────────────────────────

    var libraryTracks by mutableStateOf<List<VaskLibraryTrackDto>>(emptyList())
        /**
         * Only this class writes the library state, so the UI can observe it but not change it.
         */
        private set

    var libraryLoading by mutableStateOf(false)
        private set

    var libraryErrorRes by mutableStateOf<Int?>(null)
        private set

    var libraryImported by mutableStateOf(false)
        private set

    private fun saveLibraryCache() {
        val arr = org.json.JSONArray()
        libraryTracks.forEach { t ->
            arr.put(
                org.json.JSONObject()
                    .put("id", t.id)
                    .put("title", t.title)
                    .put("artist", t.artist ?: org.json.JSONObject.NULL)
                    .put("album", t.album ?: org.json.JSONObject.NULL)
                    .put("durationMs", t.durationMs)
                    .put("fileName", t.fileName)
                    .put("contentType", t.contentType)
                    .put("source", t.source)
                    .put("createdAt", t.createdAt)
                    .put("hasCover", t.hasCover)
            )
        }
        // The write runs off the calling thread, and its completion callback does nothing.
        libraryCache.writeTextAsync(arr.toString(), mainHandler) {}
    }

}
