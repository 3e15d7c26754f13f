package com.lorranex.android.data

import android.content.Context
import com.lorranex.android.R
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskThemeStyle
import com.lorranex.android.ui.toFilePath
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class VaskLocalDataStore private constructor(private val context: Context) {
    private fun readThemeStyle(): VaskThemeStyle {
        val saved = preferences.getString("themeStyle", VaskThemeStyle.VaskBlue.name)
        // An unknown or renamed saved theme falls back to VaskBlue instead of failing.
        return VaskThemeStyle.entries.firstOrNull { it.name == saved } ?: VaskThemeStyle.VaskBlue
    }

    private fun readBackendEnvironmentMode(): VaskBackendEnvironmentMode {
        return VaskBackendEnvironmentMode.Production
    }

    private fun deriveWsBaseUrl(apiBaseUrl: String): String {
        val trimmed = apiBaseUrl.trim().trimEnd('/')
        return when {
            trimmed.startsWith("https://") -> "wss://${trimmed.removePrefix("https://")}"
            trimmed.startsWith("http://") -> "ws://${trimmed.removePrefix("http://")}"
            else -> trimmed
        }
    }

    private fun load() {
        if (!localPersistence.exists()) return
        runCatching {
            val root = JSONObject(localPersistence.readText())
            activationComplete.value = root.optBoolean("activationComplete", false)
            inviteCode.value = root.optNullableString("inviteCode")
            // A missing or malformed profile falls back to a default VaskProfile, and an avatar
            // whose file is gone is dropped.
            profile.value = root.optJSONObject("profile")?.toProfile()?.sanitizeAvatar() ?: VaskProfile()
            contactController.replaceLocal(root.optJSONArray("contacts").toContacts())
            chatController.replaceLocal(root.optJSONArray("chats").toChats())
            vaultController.replaceLocal(
                root.optJSONArray("vaults").toVaults(),
                root.optJSONArray("vaultItems").toVaultItems(),
            )
            messageController.replaceLocal(root.optJSONArray("messages").toMessages())
            callController.replaceLocal(root.optJSONArray("calls").toVoiceCalls())
            playlists.value = root.optJSONArray("playlists").toPlaylists()
            // Because save() writes an empty string when lastGlobalSyncAt is null, an empty value
            // read back is restored as null.
            lastGlobalSyncAt = root.optString("lastGlobalSyncAt").takeIf { it.isNotEmpty() }
            val chatServerTimes = root.optJSONObject("chatServerTimes")?.toMapOfStrings() ?: emptyMap()
            val chatHasMore = root.optJSONObject("chatHasMore")?.toMapOfBooleans() ?: emptyMap()
            val chatOldestIds = root.optJSONObject("chatOldestIds")?.toMapOfNullableStrings() ?: emptyMap()
            messageController.restoreSyncState(
                chatServerTimes,
                chatHasMore,
                chatOldestIds,
            )
            groupChatController.restoreSnapshot(root.optJSONObject("groupMessages"))
            groupChatController.replaceLocalGroups(root.optJSONArray("groups")?.toGroupChatList() ?: emptyList())
            messageTranslationCache.putAll(root.optJSONObject("messageTranslations")?.toMapOfStrings().orEmpty())
            // A restored activation without an available session token is rolled back and the
            // cached data dropped, so the app never shows a signed-in state it cannot sync.
            if (activationComplete.value && !sessionTokenAvailable.value) {
                activationComplete.value = false
                contactController.clear()
                chatController.clear()
                vaultController.clear()
                messageController.clear()
                callController.clear()
                return@runCatching
            }
            // Seed the controllers' last-load times from the cache file's last write.
            val lastWrite = localPersistence.lastModified()
            chatController.seedLastLoadAt(lastWrite)
            contactController.seedLastLoadAt(lastWrite)
            callController.seedLastLoadAt(lastWrite)
            vaultController.seedLastLoadAt(lastWrite)
            contactController.warmAvatarCache()
        }.onFailure {
            // A corrupt or unreadable cache is moved aside and the local state reset.
            runCatching { localPersistence.moveCorruptAside(context.filesDir) }
            profile.value = VaskProfile()
            contactController.clear()
            chatController.clear()
            vaultController.clear()
            messageController.clear()
            callController.clear()
            activationComplete.value = false
            inviteCode.value = null
            // The reset is reported through localErrorRes instead of being thrown.
            localErrorRes.value = R.string.error_data_reset
        }
    }

    internal fun save() {
        runCatching {
        val root = JSONObject()
            .put("activationComplete", activationComplete.value)
            .put("inviteCode", inviteCode.value)
            .put("profile", profile.value.toJson())
            .put(
                "contacts",
                JSONArray().apply { contacts.forEach { put(it.toJson()) } },
            )
            .put(
                "chats",
                JSONArray().apply { chats.forEach { put(it.toJson()) } },
            )
            .put(
                "vaults",
                JSONArray().apply { vaults.forEach { put(it.toJson()) } },
            )
            .put(
                "vaultItems",
                JSONArray().apply { vaultItems.forEach { put(it.toJson()) } },
            )
            .put(
                "messages",
                JSONArray().apply { messages.forEach { put(it.toJson()) } },
            )
            .put(
                "calls",
                JSONArray().apply { calls.forEach { put(it.toJson()) } },
            )
            .put("groupMessages", groupChatController.saveSnapshot())
            .put("groups", JSONArray().apply { groupChatController.groups.forEach { put(it.toCacheJson()) } })
            .put("lastGlobalSyncAt", lastGlobalSyncAt.orEmpty())
            .put("chatServerTimes", mapStringsToJsonObject(messageController.collectSyncState().first))
            .put("chatHasMore", mapBooleansToJsonObject(messageController.collectSyncState().second))
            .put("chatOldestIds", mapNullableStringsToJsonObject(messageController.collectSyncState().third))
            .put("messageTranslations", mapStringsToJsonObject(messageTranslationCache))
            .put(
                "playlists",
                JSONArray().apply { playlists.value.forEach { put(it.toJson()) } },
            )

        // This write runs on the calling thread; any failure while building or writing only sets
        // the save error.
        localPersistence.writeText(root.toString())
        }.onFailure {
            localErrorRes.value = R.string.error_save_failed
        }
    }

    /**
     * Builds the snapshot synchronously on the calling thread and hands the
     * file write to the persistence layer's async writer.
     */
    internal fun saveAsync() {
        // A failure while building the snapshot reports the save error and returns before any
        // write is queued, so a partial payload is never handed to the writer.
        val payload = runCatching {
        // Capture the sync state once for the whole snapshot.
        val syncState = messageController.collectSyncState()
        val root = JSONObject()
            .put("activationComplete", activationComplete.value)
            .put("inviteCode", inviteCode.value)
            .put("profile", profile.value.toJson())
            .put(
                "contacts",
                JSONArray().apply { contacts.toList().forEach { put(it.toJson()) } },
            )
            .put(
                "chats",
                JSONArray().apply { chats.toList().forEach { put(it.toJson()) } },
            )
            .put(
                "vaults",
                JSONArray().apply { vaults.toList().forEach { put(it.toJson()) } },
            )
            .put(
                "vaultItems",
                JSONArray().apply { vaultItems.toList().forEach { put(it.toJson()) } },
            )
            .put(
                "messages",
                JSONArray().apply { messages.toList().forEach { put(it.toJson()) } },
            )
            .put(
                "calls",
                JSONArray().apply { calls.toList().forEach { put(it.toJson()) } },
            )
            .put("lastGlobalSyncAt", lastGlobalSyncAt.orEmpty())
            .put("chatServerTimes", mapStringsToJsonObject(syncState.first))
            .put("chatHasMore", mapBooleansToJsonObject(syncState.second))
            .put("chatOldestIds", mapNullableStringsToJsonObject(syncState.third))
            .put(
                "playlists",
                JSONArray().apply { playlists.value.toList().forEach { put(it.toJson()) } },
            )
        root.toString()
        }.getOrElse {
            localErrorRes.value = R.string.error_save_failed
            return
        }
        // The error callback receives mainHandler, so a failed background write reports its error
        // through that handler.
        localPersistence.writeTextAsync(payload, mainHandler) {
            localErrorRes.value = R.string.error_save_failed
        }
    }

    // Drops a persisted avatar reference if its file no longer exists.
    private fun VaskProfile.sanitizeAvatar(): VaskProfile =
        copy(avatarLocalUri = existingUri(avatarLocalUri))

    private fun existingUri(uri: String?): String? {
        // A null uri, one without a file path, or one whose file is missing all yield null.
        uri ?: return null
        val path = uri.toFilePath() ?: return null
        return uri.takeIf { File(path).exists() }
    }

    private data class AudioBookDownload(
        val path: String,
        val title: String,
        val artist: String,
    )

    data class VoiceProfileStatus(
        val registered: Boolean,
        val createdAt: String?,
    )

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside the lock stops two threads from each creating an instance. The application
         * context is kept so no Activity is retained.
         */
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                instance ?: VaskLocalDataStore(context.applicationContext).also {
                    instance = it
                }
            }

        /**
         * Returns null until getInstance has run, and never creates the store.
         */
        fun peekInstance(): VaskLocalDataStore? = instance
    }
}
