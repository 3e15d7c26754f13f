package com.lorranex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.lorranex.android.R
import com.lorranex.android.chat.VaskAttachmentController
import com.lorranex.android.chat.VaskChatController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.contacts.VaskContactController
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.toFilePath
import com.lorranex.android.vault.VaskVaultController
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file holds one part of VaskLocalDataStore: instance access, the library track
// cache and its upload, download, cover and delete flows, plus audio file helpers,
// diagnostics hooks, chat and contact updates, device key registration and avatar upload.
// Members used here but declared in other parts of the class:
//   private var instance: VaskLocalDataStore?
//   the initialization of the properties declared below
//   val chats: SnapshotStateList<VaskChat>
//   var libraryTracks: List<VaskLibraryTrackDto>
//   var libraryLoading: Boolean
//   var libraryErrorRes: Int?
//   var libraryImported: Boolean
//   fun saveLibraryCache()
class VaskLocalDataStore private constructor(private val context: Context) {
    private val audioDir: File
    private val preferences: SharedPreferences
    private val mainHandler: Handler
    private val cryptoService: AndroidVaskCryptoService
    private val backendClient: VaskBackendClient
    private val authRepository: VaskAuthRepository
    private val attachmentRepository: VaskAttachmentRepository
    private val localErrorRes: MutableState<Int?>
    private val currentDeviceId: MutableState<String?>
    private val contactController: VaskContactController
    private val chatController: VaskChatController
    private val messageController: VaskMessageController
    private val attachmentController: VaskAttachmentController
    private val vaultController: VaskVaultController
    private var currentDiagnosticsRoute: String
    private val libraryCache: VaskLocalPersistence

    companion object {
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                // The application context is kept so that no Activity context is held by the
                // singleton.
                instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
            }

        fun peekInstance(): VaskLocalDataStore? = instance
    }

    /** Restores the library track list from the local cache file; empty if it cannot be parsed. */
    private fun loadLibraryCache() {
        // A missing cache file leaves libraryTracks as it is; only an unreadable file clears it.
        if (!libraryCache.exists()) {
            return
        }
        runCatching {
            val array = JSONArray(libraryCache.readText())
            val items = mutableListOf<VaskLibraryTrackDto>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // load.
                val item = array.optJSONObject(i) ?: continue
                items.add(
                    VaskLibraryTrackDto(
                        id = item.optString("id"),
                        title = item.optString("title"),
                        artist = item.optString("artist").ifBlank { null },
                        album = item.optString("album").ifBlank { null },
                        durationMs = item.optLong("durationMs", 0),
                        fileName = item.optString("fileName"),
                        contentType = item.optString("contentType"),
                        source = item.optString("source"),
                        createdAt = item.optString("createdAt"),
                        hasCover = item.optBoolean("hasCover", false),
                    ),
                )
            }
            items
        }.onSuccess { tracks ->
            libraryTracks = tracks
        }.onFailure {
            libraryTracks = emptyList()
        }
    }

    /** Loads the shared audio library; optionally imports chat audio first if not imported yet. */
    fun refreshLibrary(
        importFirst: Boolean,
        onDone: (() -> Unit)? = null,
    ) {
        // The cache is read only when nothing is in memory, so tracks show before the network
        // reply arrives.
        if (libraryTracks.isEmpty()) {
            loadLibraryCache()
        }
        val token = sessionToken()
        if (token == null) {
            // With no session the call ends here and libraryLoading is never set, so onDone still
            // runs exactly once.
            libraryErrorRes = R.string.session_expired
            onDone?.invoke()
            return
        }
        libraryLoading = true
        Thread {
            // Import failures are swallowed, and libraryImported is still set so the import is not
            // retried in this session.
            if (importFirst && !libraryImported) {
                runCatching { attachmentRepository.importLibraryFromChats(token) }
                // State is written on the main thread only, as with every other update from these
                // worker threads.
                mainHandler.post { libraryImported = true }
            }
            // A failed listing is not reported as an error: the list becomes empty, the error is
            // cleared and the empty list is written to the cache.
            val result = runCatching { attachmentRepository.listLibraryTracks(token) }
            mainHandler.post {
                libraryTracks = result.getOrElse { emptyList() }
                libraryLoading = false
                libraryErrorRes = null
                saveLibraryCache()
                onDone?.invoke()
            }
        }.start()
    }

    fun uploadLibraryTrack(
        uri: Uri,
        displayName: String,
        contentType: String,
        onResult: (Int?) -> Unit,
    ) {
        val token = sessionToken()
        if (token == null) {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            // A null status from the upload means success; 413 and 415 get their own messages, and
            // any other status or exception gets the generic upload failure.
            val errorRes = runCatching {
                when (attachmentRepository.uploadLibraryTrack(token, uri, displayName, contentType)) {
                    null -> null
                    413 -> R.string.attachment_too_large
                    415 -> R.string.attachment_type_unsupported
                    else -> R.string.failed_to_upload_attachment
                }
            }.getOrElse { R.string.failed_to_upload_attachment }
            mainHandler.post { onResult(errorRes) }
        }.start()
    }

    fun downloadLibraryTrack(
        trackId: String,
        fileName: String,
        onResult: (Uri?, Int?) -> Unit,
    ) {
        val token = sessionToken()
        if (token == null) {
            onResult(null, R.string.failed_to_download_attachment)
            return
        }
        Thread {
            // Any exception during download becomes a null URI, and the caller then receives the
            // download-failure message.
            val uri = runCatching {
                attachmentRepository.downloadLibraryTrack(token, trackId, fileName)
            }.getOrNull()
            mainHandler.post {
                onResult(uri, if (uri == null) R.string.failed_to_download_attachment else null)
            }
        }.start()
    }

    fun deleteLibraryTrack(trackId: String, onResult: (Boolean) -> Unit) {
        val token = sessionToken()
        if (token == null) {
            onResult(false)
            return
        }
        Thread {
            val ok = runCatching { attachmentRepository.deleteLibraryTrack(token, trackId) }
                .getOrElse { false }
            mainHandler.post {
                // Local state changes only after the server confirms the delete; on failure the
                // list, cached file and cache stay as they were.
                if (ok) {
                    // The track is looked up before filtering because its fileName is needed to
                    // find the local copy to delete.
                    val track = libraryTracks.firstOrNull { it.id == trackId }
                    libraryTracks = libraryTracks.filterNot { it.id == trackId }
                    if (track != null) {
                        attachmentRepository.libraryTrackFile(track.id, track.fileName).delete()
                    }
                    saveLibraryCache()
                }
                onResult(ok)
            }
        }.start()
    }

    fun libraryTrackCached(trackId: String, fileName: String): Boolean =
        attachmentRepository.libraryTrackFile(trackId, fileName).exists()

    fun libraryTrackLocalUri(trackId: String, fileName: String): String? {
        val file = attachmentRepository.libraryTrackFile(trackId, fileName)
        return if (file.exists()) Uri.fromFile(file).toString() else null
    }

    fun loadLibraryCover(trackId: String, onResult: (Bitmap?) -> Unit) {
        val cached = attachmentRepository.libraryCoverFile(trackId)
        // A cached cover is decoded on the calling thread with no network access; only a cache
        // miss starts a worker thread.
        if (cached.exists()) {
            onResult(BitmapFactory.decodeFile(cached.absolutePath))
            return
        }
        val token = sessionToken()
        if (token == null) {
            onResult(null)
            return
        }
        Thread {
            val file = runCatching { attachmentRepository.downloadLibraryCover(token, trackId) }.getOrNull()
            mainHandler.post {
                // A failed download or an undecodable file both reach the callback as null.
                onResult(file?.let { BitmapFactory.decodeFile(it.absolutePath) })
            }
        }.start()
    }

    fun newAudioFile(): File {
        // The directory is created if needed; mkdirs does nothing when it already exists.
        audioDir.mkdirs()
        // A random UUID name keeps each new recording from overwriting an earlier one.
        return File(audioDir, "${UUID.randomUUID()}.m4a")
    }

    fun audioFileExists(uri: String?): Boolean {
        val path = uri?.toFilePath() ?: return false
        return File(path).exists()
    }

    fun clearLocalError() {
        localErrorRes.value = null
    }

    fun setDiagnosticsRoute(route: String) {
        currentDiagnosticsRoute = route
    }

    fun recordVoicePermissionForDiagnostics(granted: Boolean) =
        attachmentController.recordVoicePermissionForDiagnostics(granted)

    fun recordVoiceRecordingStarted() = attachmentController.recordVoiceRecordingStarted()

    fun recordVoiceRecorderAmplitude(
        bucket: Int,
        count: Long,
        visible: Boolean,
    ) = attachmentController.recordVoiceRecorderAmplitude(bucket, count, visible)

    fun recordVoiceRecordingStopped() = attachmentController.recordVoiceRecordingStopped()

    fun recordVoiceSent() = attachmentController.recordVoiceSent()

    fun recordVoicePlaybackForDiagnostics(started: Boolean, errorRes: Int? = null) {
        attachmentController.recordVoicePlaybackForDiagnostics(started, errorRes)
    }

    internal fun appendMessage(message: VaskMessage) {
        messageController.appendMessage(message)
    }

    internal fun updateChatTimestamp(chatId: String, updatedAt: String) {
        val index = chats.indexOfFirst { it.id == chatId }
        if (index >= 0) {
            // The element is replaced with a copy rather than changed in place, so a snapshot list
            // observer sees the change; unknown chat ids are ignored.
            chats[index] = chats[index].copy(updatedAt = updatedAt)
        }
    }

    internal fun upsertContact(contact: VaskContact) {
        contactController.upsertContact(contact)
    }

    internal fun upsertChat(chat: VaskChat) {
        chatController.upsertChat(chat)
    }

    private fun upsertVault(vault: VaskVault) {
        vaultController.upsertVault(vault)
    }

    internal fun sessionToken(): String? = VaskSecureTokenStore.read(context, preferences)

    internal fun currentSessionToken(): String? = sessionToken()

    /** Registers the device key; on a 400 response the key pair is regenerated and registration retried once. */
    internal fun ensureRegisteredDeviceKey(token: String): String {
        // The key pair is loaded first so a 400 can be answered by regenerating it; any other HTTP
        // status, an IOException or a missing id is thrown to the caller unchanged.
        val devicePublicKey = cryptoService.loadOrCreateDeviceKeyPair()
        try {
            val registeredDeviceId = authRepository.registerDeviceKey(token, devicePublicKey)
                .optString("id")
                .takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Vask device registration did not return a device id")
            currentDeviceId.value = registeredDeviceId
            preferences.edit().putString("currentDeviceId", registeredDeviceId).apply()
            return registeredDeviceId
        } catch (error: VaskHttpException) {
            // Only a 400 triggers one regeneration and a single retry; if the retry fails as well,
            // that error propagates with no further attempt.
            if (error.statusCode != 400) throw error
            cryptoService.regenerateDeviceKeyPair()
            val regeneratedKeyPair = cryptoService.loadOrCreateDeviceKeyPair()
            val registeredDeviceId = authRepository.registerDeviceKey(token, regeneratedKeyPair)
                .optString("id")
                .takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Vask device registration did not return a device id")
            currentDeviceId.value = registeredDeviceId
            preferences.edit().putString("currentDeviceId", registeredDeviceId).apply()
            return registeredDeviceId
        }
    }

    internal fun fetchDeviceKeys(chatId: String, token: String): List<DevicePublicKey> {
        return authRepository.fetchDeviceKeys(token, chatId)
    }

    internal fun authenticatedJson(
        path: String,
        method: String,
        token: String,
        body: JSONObject? = null,
        baseUrlOverride: String? = null,
    ): JSONObject {
        return backendClient.authenticatedJson(path, method, token, body, baseUrlOverride)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    private fun uploadProfileAvatar(token: String, file: File): JSONObject {
        return authRepository.uploadProfileAvatar(token, file)
    }

    @Throws(VaskHttpException::class, IOException::class, JSONException::class)
    internal fun uploadAvatarIfPresent(
        token: String,
        user: JSONObject,
        avatarLocalUri: String?,
    ): JSONObject {
        // A null URI, one with no file path, or a file that no longer exists returns the user
        // unchanged, with no network call.
        val avatarPath = avatarLocalUri?.toFilePath() ?: return user
        val avatarFile = File(avatarPath)
        if (!avatarFile.exists()) return user
        val uploadedUser = uploadProfileAvatar(token, avatarFile)
        val uploadedAvatarUrl = uploadedUser.optString("avatarUrl")
        // The attachment id is the last path segment of avatarUrl. For "/files/abc" it is "abc"; a
        // URL with no slash yields the whole string, which is rejected, and a trailing slash
        // yields a blank, so no mirroring happens in either case.
        val uploadedAttachmentId = uploadedAvatarUrl.substringAfterLast('/')
            .takeIf { it.isNotBlank() && it != uploadedAvatarUrl }
        // The file is checked again because it may have been removed while the upload ran;
        // readBytes would throw if it were gone.
        if (uploadedAttachmentId != null && avatarFile.exists()) {
            mirrorAttachmentToPeer(uploadedAttachmentId, avatarFile.readBytes())
        }
        return uploadedUser
    }

    private fun readAppearanceMode(): VaskAppearanceMode {
        // An unknown or missing stored name falls back to System.
        val stored = preferences.getString("appearanceMode", "System")
        return VaskAppearanceMode.entries.firstOrNull { it.name == stored }
            ?: VaskAppearanceMode.System
    }
}
