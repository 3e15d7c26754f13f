package com.lorranex.android.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.chat.VaskChatController
import com.lorranex.android.chat.VaskGroupChatController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.vault.VaskVaultController
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class VaskLocalDataStore private constructor(context: Context) {
    /**
     * This field is not volatile. It is read and written only in loadMessagesRemote.
     */
    private var bulkSyncTriggered = false
    /**
     * Worker threads may write this value while loadMessagesRemote reads it, so the field is
     * volatile.
     */
    @Volatile
    private var lastGlobalSyncAt: String? = null
    /**
     * The application context is kept so that this singleton does not hold on to an Activity.
     */
    private val context: Context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("vask-android", Context.MODE_PRIVATE)
    /**
     * Every result callback in this class is posted here, so UI code receives it on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val cryptoService = AndroidVaskCryptoService()
    private val backendClient: VaskBackendClient
    private val authRepository: VaskAuthRepository

    private val currentDeviceId = mutableStateOf<String?>(null)
    private val groupMessagesLoading = mutableStateOf(false)
    private val chatController: VaskChatController
    private val groupChatController: VaskGroupChatController
    private val messageController: VaskMessageController
    private val vaultController: VaskVaultController
    private val callController: VaskCallController
    val audiobookParts = ConcurrentHashMap<String, List<String>>()

    fun deleteVaultItemRemote(vaultId: String, itemId: String, onResult: (Int?) -> Unit) = vaultController.deleteVaultItemRemote(vaultId, itemId, onResult)

    fun deleteVaultRemote(vaultId: String, onResult: (Int?) -> Unit = {}) = vaultController.deleteVaultRemote(vaultId, onResult)

    fun uploadVaultAttachment(uri: Uri, displayName: String, contentType: String, vaultId: String, onResult: (Int?) -> Unit) =
        vaultController.uploadVaultAttachment(uri, displayName, contentType, vaultId, onResult)

    fun uploadVaultAudioAttachment(file: File, duration: Long, vaultId: String, onResult: (Int?) -> Unit) =
        vaultController.uploadVaultAudioAttachment(file, duration, vaultId, onResult)

    fun downloadVaultAttachment(item: VaskVaultItem, onResult: (Uri?, Int?) -> Unit) =
        vaultController.downloadVaultAttachment(item, onResult)

    fun openChatRemote(contactId: String, onResult: (VaskChat?, Int?) -> Unit) =
        chatController.openChatRemote(contactId, onResult)

    fun loadMessagesRemote(chatId: String, force: Boolean = false) {
        if (isGroupChat(chatId)) {
            groupMessagesLoading.value = true
            // Group chats never reach the bulk-sync logic below. groupMessagesLoading stays true
            // until the group controller calls back.
            groupChatController.loadMessagesRemote(chatId) { groupMessagesLoading.value = false }
            return
        }
        // Once a global sync point is known, bulk-sync all chats a single time.
        if (lastGlobalSyncAt != null && !bulkSyncTriggered) {
            // The flag is set before syncAllMessages() runs, so the bulk sync starts at most once
            // per store. This holds even if the sync itself later fails.
            bulkSyncTriggered = true
            syncAllMessages()
        }
        messageController.loadMessagesRemote(chatId, force)
    }

    fun markMessagesRead(chatId: String) = messageController.markMessagesRead(chatId)

    fun loadCallsRemote(force: Boolean = false) = callController.loadCallsRemote(force)

    fun sendText(text: String, chatId: String) {
        // Group chats are ignored here. Only direct chats get a local message, which is then
        // persisted by save().
        if (isGroupChat(chatId)) return
        messageController.sendLocalText(text, chatId)
        save()
    }

    fun devicePrivateKeyExists(): Boolean =
        cryptoService.privateKeyExists()

    fun devicePublicKeyFingerprint(): String? =
        cryptoService.publicKeyFingerprintIfPresent()

    fun regenerateDeviceEncryptionKey() {
        cryptoService.regenerateDeviceKeyPair()
        // A new key pair means the stored device id no longer matches. It is cleared in memory and
        // in preferences so that registration happens again.
        currentDeviceId.value = null
        preferences.edit().remove("currentDeviceId").apply()
    }

    fun registerCurrentDevicePublicKey(onResult: (Boolean, Int?) -> Unit) {
        // A missing session token reports R.string.session_expired right away, on the caller's
        // thread, without starting a worker thread.
        val token = sessionToken() ?: return onResult(false, R.string.session_expired)
        Thread {
            runCatching { ensureRegisteredDeviceKey(token) }
                .onFailure {
                    mainHandler.post { onResult(false, R.string.server_unavailable) }
                    // This return skips the success post below, so onResult is delivered exactly
                    // once, either as failure or success.
                    return@Thread
                }
            mainHandler.post { onResult(true, null) }
        }.start()
    }

    fun checkCurrentDevicePublicKeyRegistration(onResult: (Boolean?, Int?) -> Unit) {
        val token = sessionToken() ?: return onResult(false, R.string.session_expired)
        Thread {
            // This stays null when the fetch fails. The callback then reports null, meaning
            // "unknown", rather than false, which would mean "key differs".
            var serverMatches: Boolean? = null
            runCatching {
                // Calling loadOrCreateDeviceKeyPair() can generate a local key pair just by
                // running this check.
                val localKey = cryptoService.loadOrCreateDeviceKeyPair().publicIdentityKey
                val device = authRepository.fetchCurrentDevice(token)
                // A null or missing "publicIdentityKey" on the server never equals the local key,
                // so it counts as a mismatch.
                serverMatches = device.optNullableString("publicIdentityKey") == localKey
            }.onFailure {
                mainHandler.post { onResult(null, R.string.server_unavailable) }
                return@Thread
            }
            mainHandler.post { onResult(serverMatches, null) }
        }.start()
    }

    fun callScreenSharingActive(): Boolean =
        callController.webRTCSnapshotForDiagnostics(
            callController.selectedCallForDiagnostics()
        ).screenSharing

    /**
     * Group chats return "" here. No local message is created for them, so "" means there is no
     * local id.
     */
    fun sendLocalText(text: String, chatId: String, replyToMessageId: String? = null): String {
        if (isGroupChat(chatId)) return ""
        return messageController.sendLocalText(text, chatId, replyToMessageId)
    }

    fun retryFailedMessage(message: VaskMessage) = messageController.retryMessage(message)

    fun shareMusicCardRemote(path: String, chatId: String, onResult: (Int?) -> Unit) {
        val token = sessionToken() ?: return onResult(R.string.session_expired)
        Thread {
            runCatching {
                backendClient().createMusicCard(token, path, chatId)
            }.onFailure {
                mainHandler.post { onResult(R.string.failed_to_send_message) }
                return@Thread
            }
            mainHandler.post { onResult(null) }
        }.start()
    }

    fun forwardMessageRemote(messageId: String, targetChatId: String, onResult: (Int?) -> Unit) {
        val token = sessionToken() ?: return onResult(R.string.session_expired)
        Thread {
            runCatching {
                backendClient().forwardMessage(token, messageId, targetChatId)
            }.onFailure {
                mainHandler.post { onResult(R.string.failed_to_send_message) }
                return@Thread
            }
            mainHandler.post { onResult(null) }
        }.start()
    }

    fun sendTextRemote(text: String, chatId: String, replyToMessageId: String? = null, localMsgId: String? = null, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            // In group chats localMsgId is not used. Only the error from the group controller is
            // passed on.
            groupChatController.sendMessage(chatId, text, replyToMessageId) { _, error -> onResult(error) }
            return
        }
        messageController.sendTextRemote(text, chatId, replyToMessageId, localMsgId, onResult)
    }

    fun editMessage(messageId: String, chatId: String, newText: String, onResult: (Int?) -> Unit) =
        messageController.editMessageRemote(messageId, chatId, newText, onResult)

    fun publishChecklist(chatId: String, title: String, items: List<String>, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            groupChatController.sendChecklist(chatId, title, items) { _, error -> onResult(error) }
        } else {
            messageController.sendChecklist(chatId, title, items, onResult)
        }
    }

    fun toggleChecklistItem(chatId: String, messageId: String, itemId: String, checked: Boolean) {
        if (isGroupChat(chatId)) {
            groupChatController.toggleChecklistItem(chatId, messageId, itemId, checked)
        } else {
            messageController.toggleChecklistItem(messageId, itemId, checked)
        }
    }

    fun toggleReaction(chatId: String, messageId: String, emoji: String) {
        if (isGroupChat(chatId)) {
            groupChatController.toggleReaction(chatId, messageId, emoji)
        } else {
            messageController.toggleReaction(messageId, emoji)
        }
    }

    fun acquireBook(chatId: String, messageId: String, sourceId: String, acquisitionId: String, format: String, onResult: (Int?) -> Unit) {
        messageController.acquireBook(chatId, messageId, sourceId, acquisitionId, format, onResult)
    }

    fun acquireKnigavuheAudio(chatId: String, messageId: String, sourceId: String, acquisitionId: String, format: String, onResult: (String?, Int?) -> Unit) {
        val token = currentSessionToken() ?: return onResult(null, R.string.session_expired)
        Thread {
            runCatching {
                // The backend call and the JSON reads run on this worker thread. Any exception,
                // such as a missing "audio" or "url", turns into failed_to_download_attachment.
                val acquisition = backendClient.acquireKnigavuheAudio(token, chatId, messageId, sourceId, acquisitionId, format)
                val audio = acquisition.getJSONObject("audio")
                val fileUrl = audio.getString("url")
                val title = audio.optString("title", "Аудиокнига")
                val author = audio.optString("artist", "").ifBlank { "Книга в Ухе" }
                val cacheDir = context.cacheDir
                File(cacheDir, "audiobooks").mkdirs()
                // The title goes into the path segment, so "/" and ":" become "_". For example,
                // "Том 1: Начало" becomes "Том 1_ Начало".
                val safeName = title.replace("/", "_").replace(":", "_")
                
                // Store multi-part URLs if available
                val parts = audio.optJSONArray("parts")
                // A "parts" array is used only when it has two or more entries. Otherwise the book
                // is a single-entry list holding "url", so a one-element "parts" array is not
                // read.
                val urls = if (parts != null && parts.length() > 1) {
                    (0 until parts.length()).map { parts.getString(it) }
                } else {
                    listOf(fileUrl)
                }
                audiobookParts[safeName] = urls
                
                val path = "audiobook://$safeName"
                
                AudioBookDownload(path, title, author)
            }.onSuccess { download ->
                mainHandler.post {
                    // The result is one string of path, title and artist joined by "|", so the
                    // caller must split on "|" to get those three fields back.
                    onResult("${download.path}|${download.title}|${download.artist}", null)
                }
            }.onFailure {
                mainHandler.post { onResult(null, R.string.failed_to_download_attachment) }
            }
        }.start()
    }

    companion object {
        /**
         * This is double-checked locking. The volatile instance is read once without the lock,
         * then read again inside synchronized so that only one store is ever built.
         */
        fun getInstance(context: Context): VaskLocalDataStore {
            val instance = instance ?: synchronized(this) {
                instance ?: VaskLocalDataStore(context.applicationContext).also {
                    instance = it
                }
            }
            return instance
        }

        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * This returns the singleton if it already exists and never creates one, so it can be
         * null.
         */
        fun peekInstance(): VaskLocalDataStore? = instance
    }
}
