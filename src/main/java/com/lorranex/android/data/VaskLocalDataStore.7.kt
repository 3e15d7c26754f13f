package com.lorranex.android.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.chat.VaskGroupChatController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.notifications.VaskPushTokenRegistrar
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Process-wide store obtained through getInstance; it holds the application context so it never
 * keeps an Activity alive.
 */
class VaskLocalDataStore private constructor(context: Context) {
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private val localErrorRes = mutableStateOf<Int?>(null)
    private val pendingNotificationChatId = mutableStateOf<String?>(null)
    private val pendingNotificationGroupCallId = mutableStateOf<String?>(null)
    private val pendingNotificationOpenCalls = mutableStateOf(false)

    /**
     * These controllers are built during construction and receive groups, contacts and messages,
     * so those properties must already be initialized by the time these initializers run.
     */
    private val groupChatController = VaskGroupChatController(
        context = this.context,
        groups = groups,
        groupMessages = groupMessages,
        requestState = { action -> VaskApi.requestState(context, action) }
    )

    private val messageController = VaskMessageController(
        context = this.context,
        contacts = contacts,
        messages = messages,
        requestState = { action -> VaskApi.requestState(context, action) },
        getCurrentAccountId = { profile.value.id },
        onShowOptionalError = { errorRes ->
            localErrorRes.value = errorRes
        }
    )

    private val callController = VaskCallController(
        context = this.context,
        contacts = contacts,
        requestState = { action -> VaskApi.requestState(context, action) },
        onShowOptionalError = { errorRes ->
            localErrorRes.value = errorRes
        }
    )

    /** Audiobook id -> URLs of its parts. */
    private val audiobookParts = ConcurrentHashMap<String, List<String>>()

    val adhocRoomIds = mutableStateListOf<String>()

    /** Local URIs of room avatars. */
    val roomAvatarLocalUris = mutableStateMapOf<String, String>()
    internal val roomAvatarAttempts: MutableSet<String> = mutableSetOf()
    /** Call id whose room navigation should be cancelled. */
    val roomNavigationCancel = mutableStateOf<String?>(null)

    fun startScreenShare(resultCode: Int, data: Intent?, onResult: (Int) -> Unit = {}) {
        callController.startScreenShare(resultCode, data, onResult)
    }

    // Resolves "audiobook://<id>/<index>" to a cached local file, downloading it on first use.
    fun resolveAudiobookPart(uri: String, onResult: (String?, Int?) -> Unit) {
        Thread {
            // Any parse, lookup or download failure becomes a null path, reported as a single
            // generic download error instead of throwing off the worker thread.
            val path = runCatching {
                val prefix = "audiobook://"
                val rest = uri.removePrefix(prefix)
                val slash = rest.indexOf('/')
                check(slash > 0) { "Bad audiobook uri" }
                val id = rest.substring(0, slash)
                val part = rest.substring(slash + 1).toIntOrNull() ?: error("Bad audiobook index")
                val urls = audiobookParts[id] ?: error("Unknown audiobook $id")
                check(part in urls.indices) { "Part $part out of range" }
                val dir = java.io.File(context.cacheDir, "audiobooks/$id")
                dir.mkdirs()
                // Zero-padded part index, e.g. part 7 becomes "007.mp3" under the audiobook's own
                // cache folder.
                val file = java.io.File(dir, "%03d.mp3".format(part))
                // The file is written straight to its final name, so a download cut off midway
                // leaves a partial file that later calls return as cached, because only existence
                // is checked.
                if (!file.exists()) {
                    (URL(urls[part]).openConnection() as HttpURLConnection).run {
                        connectTimeout = 30000
                        readTimeout = 60000
                        setRequestProperty("User-Agent", "Vask/1.0")
                        inputStream.use { input ->
                            java.io.FileOutputStream(file).use { out -> input.copyTo(out, 64 * 1024) }
                        }
                    }
                }
                file.absolutePath
            }.getOrNull()
            // Results are delivered on the main thread so callers can touch Compose state
            // directly.
            mainHandler.post {
                if (path != null) onResult(path, null) else onResult(null, R.string.failed_to_download_attachment)
            }
        }.start()
    }

    fun submitWellnessAnswer(key: String, value: String, onResult: (Int?) -> Unit) {
        // With no session token the request is never sent and the caller gets session_expired
        // synchronously on the calling thread.
        val token = currentSessionToken()
        if (token == null) {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val res = runCatching {
                authenticatedJson(
                    "bots/food/wellness-answer",
                    "POST",
                    token,
                    JSONObject().put("key", key).put("value", value)
                )
            }
            mainHandler.post {
                // Only failure is reported; the response body is ignored and success maps to null.
                onResult(if (res.isFailure) R.string.failed_to_send_message else null)
            }
        }.start()
    }

    fun updateChecklist(
        chatId: String,
        messageId: String,
        title: String,
        items: List<JSONObject>,
        onResult: (Int?) -> Unit
    ) {
        // Group chats and direct chats go through separate controllers; group callbacks return an
        // extra value that is dropped here.
        if (isGroupChat(chatId)) {
            groupChatController.updateChecklist(chatId, messageId, title, items) { _, err -> onResult(err) }
        } else {
            messageController.updateChecklistRemote(messageId, chatId, title, items, onResult)
        }
    }

    fun deleteMessage(messageId: String, chatId: String, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            groupChatController.deleteMessage(chatId, messageId) { _, err -> onResult(err) }
        } else {
            messageController.deleteMessageRemote(messageId, chatId, onResult)
        }
    }

    /**
     * Pinning always goes through the direct-message controller, even for group chat ids.
     */
    fun setPinMessage(messageId: String, chatId: String, pinned: Boolean, onResult: (Int?) -> Unit) {
        messageController.setPinMessageRemote(messageId, chatId, pinned, onResult)
    }

    fun sendAudio(path: String, duration: Long, chatId: String) {
        val file = java.io.File(path)
        // A missing recording file is surfaced through the shared error state rather than the
        // caller, since this method has no callback.
        if (!file.exists()) {
            localErrorRes.value = R.string.error_audio_missing
            return
        }
        // Group audio is uploaded as an attachment with duration in whole seconds, and its result
        // is ignored; direct chats append a local message carrying the file URI instead.
        if (isGroupChat(chatId)) {
            val uri = Uri.fromFile(java.io.File(path))
            groupChatController.uploadGroupAttachment(
                chatId = chatId,
                uri = uri,
                fileName = java.io.File(path).name,
                mimeType = "audio/mp4",
                durationSec = duration.toInt()
            ) { _, _ -> }
            return
        }
        appendMessage(
            VaskMessage(
                chatId = chatId,
                kind = VaskMessageKind.Audio,
                attachmentUri = Uri.fromFile(java.io.File(path)).toString(),
                durationSeconds = duration
            )
        )
    }

    /** Accepts a ringing call from the same contact instead of starting a new one. */
    fun startVoiceCall(contactId: String, mediaType: String = "audio", onResult: (Int?) -> Unit) {
        val incoming = callController.incomingCall.value
        val peerUserId = contacts.find { it.id == contactId }?.targetUserId
        // A ringing call from the same contact's user is answered rather than placing a second
        // call to them; contacts without a target user id always start a new call.
        if (incoming?.status == VaskVoiceCallStatus.Ringing && peerUserId != null && incoming.callerUserId == peerUserId) {
            callController.acceptIncomingCall(onResult)
        } else {
            callController.startVoiceCall(contactId, mediaType, onResult)
        }
    }

    fun acceptIncomingCall(onResult: (Int?) -> Unit = {}) {
        callController.acceptIncomingCall(onResult)
    }

    fun acceptIncomingCallFromNotification(callId: String, onResult: (Int?) -> Unit = {}) {
        // Diagnostic flags record that the answer came from a notification and that microphone and
        // camera were not started before answering.
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "answerActionReceived")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "answerActionCallIdPresent", callId.isNotBlank())
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "microphoneStartedBeforeAnswer", false)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "cameraStartedBeforeAnswer", false)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallAnsweredFromBackground", true)
        callController.acceptIncomingCallById(callId, onResult)
    }

    fun declineIncomingCall(onResult: (Int?) -> Unit = {}) {
        callController.declineIncomingCall(onResult)
    }

    fun declineIncomingCallFromNotification(callId: String, onResult: (Int?) -> Unit = {}) {
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineActionReceived")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineActionCallIdPresent", callId.isNotBlank())
        callController.declineIncomingCallById(callId, onResult)
    }

    fun openIncomingCallFromNotification(callId: String, onResult: (Int?) -> Unit = {}) {
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationTapped")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallTapCallIdPresent", callId.isNotBlank())
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "microphoneStartedBeforeAnswer", false)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "cameraStartedBeforeAnswer", false)
        callController.openIncomingCallById(callId, onResult)
    }

    fun registerPushTokenIfAvailable() {
        VaskPushTokenRegistrar.registerCurrentTokenIfPossible(context)
    }

    /**
     * Notification requests are stored as one-slot pending values; a newer request overwrites an
     * older one until the UI consumes it.
     */
    fun requestOpenChatFromNotification(chatId: String) {
        pendingNotificationChatId.value = chatId
    }

    fun requestOpenGroupCallFromNotification(groupId: String) {
        pendingNotificationGroupCallId.value = groupId
    }

    fun markAdhocRoom(callId: String) {
        // Keeps adhocRoomIds free of duplicates; marking the same call twice has no effect.
        if (callId !in adhocRoomIds) {
            adhocRoomIds.add(callId)
        }
    }

    fun requestCancelRoomNavigation(callId: String) {
        roomNavigationCancel.value = callId
    }

    /** Returns the pending cancel request and clears it. */
    fun consumeCancelRoomNavigation(): String? {
        val v = roomNavigationCancel.value
        roomNavigationCancel.value = null
        return v
    }

    fun consumePendingNotificationGroupCallId(): String? {
        val v = pendingNotificationGroupCallId.value
        pendingNotificationGroupCallId.value = null
        return v
    }

    fun requestOpenCallsFromNotification() {
        pendingNotificationOpenCalls.value = true
    }

    fun consumePendingNotificationOpenCalls(): Boolean {
        val v = pendingNotificationOpenCalls.value
        pendingNotificationOpenCalls.value = false
        return v
    }

    fun consumePendingNotificationChatId(): String? {
        val value = pendingNotificationChatId.value
        pendingNotificationChatId.value = null
        return value
    }

    fun endActiveCall(onResult: (Int?) -> Unit = {}) {
        callController.endActiveCall(onResult)
    }

    fun setCallMuted(muted: Boolean) {
        callController.setCallMuted(muted)
    }

    fun setCallSpeakerEnabled(enabled: Boolean) {
        callController.setCallSpeakerEnabled(enabled)
    }

    fun setCallCameraEnabled(enabled: Boolean) {
        callController.setCallCameraEnabled(enabled)
    }

    fun switchCallCamera() {
        callController.switchCallCamera()
    }

    fun noteScreenShareUiVisible() {
        callController.noteScreenShareUiVisible()
    }

    fun beginScreenSharePermissionPrompt() {
        callController.beginScreenSharePermissionPrompt()
    }

    fun cancelScreenSharePermission() {
        callController.cancelScreenSharePermission()
    }

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        fun getInstance(context: Context): VaskLocalDataStore {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check under the lock stops two threads creating separate stores.
            return instance ?: synchronized(this) {
                instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Returns null until getInstance has been called once, and never creates the store.
         */
        fun peekInstance(): VaskLocalDataStore? = instance
    }
}
