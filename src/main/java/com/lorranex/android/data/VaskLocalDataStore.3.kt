package com.lorranex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.BuildConfig
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.contacts.VaskAvatarCache
import com.lorranex.android.diagnostics.VaskDiagnosticsReporter
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskRealtimeClient
import com.lorranex.android.network.VaskTunnelManager
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskThemeStyle
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

class VaskLocalDataStore private constructor(internal val context: Context) {

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from building two stores.
         */
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                // The application context is kept, not the caller's, because this singleton
                // outlives any activity.
                instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
            }

        /** Returns the singleton only if it was already created. */
        fun peekInstance(): VaskLocalDataStore? = instance
    }

    internal val localPersistence = VaskLocalPersistence(context.filesDir)
    internal val avatarDir: File = File(context.filesDir, "contact_avatars").also { it.mkdirs() }
    internal val audioDir: File = File(context.filesDir, "audio_attachments").also { it.mkdirs() }
    internal val preferences: SharedPreferences = context.getSharedPreferences("vask_local_state", Context.MODE_PRIVATE)
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val cryptoService = AndroidVaskCryptoService(
        context = context,
        preferences = preferences
    )
    internal val avatarCache = VaskAvatarCache(context)
    internal val tunnelManager = VaskTunnelManager(context)

    /**
     * The proxy is passed as a lambda, so every request reads the tunnel state at call time rather
     * than when the client was built.
     */
    private val backendClient = VaskBackendClient(
        socksProxy = { socksProxy }
    )
    internal val authRepository = VaskAuthRepository(backendClient, cryptoService, preferences)
    internal val messageRepository = VaskMessageRepository(backendClient, localPersistence, cryptoService, preferences)
    internal val groupRepository = VaskGroupChatRepository(context.filesDir, cryptoService, preferences)
    internal val invitationRepository = VaskInvitationRepository(backendClient, cryptoService, preferences)
    internal val vpnKeysRepository = VaskVpnKeysRepository(backendClient, preferences)
    internal val realtimeClient: VaskRealtimeClient = VaskRealtimeClient.create(context, BuildConfig.BACKEND_URL)
    internal val diagnosticsReporter = VaskDiagnosticsReporter(context, backendClient, preferences) { sessionToken() }

    val profile = mutableStateOf(VaskProfile())
    val callMinimized = mutableStateOf(false)

    val playlists = mutableStateOf<List<VaskPlaylist>>(emptyList())

    val peerTypingState: SnapshotStateMap<String, String> = mutableStateMapOf()

    internal val peerTypingExpiry = mutableMapOf<String, Runnable>()

    val botDraftState: SnapshotStateMap<String, String> = mutableStateMapOf()

    val linkPreviews: SnapshotStateMap<String, VaskLinkPreview> = mutableStateMapOf()

    /**
     * An absent or unknown stored name makes valueOf throw, and runCatching turns that into the
     * SYSTEM default.
     */
    val appearanceMode = mutableStateOf(
        runCatching { VaskAppearanceMode.valueOf(preferences.getString("appearanceMode", null) ?: "") }
            .getOrDefault(VaskAppearanceMode.SYSTEM)
    )

    /**
     * Same fallback as the appearance mode: an unreadable stored value gives CLASSIC.
     */
    val themeStyle = mutableStateOf(
        runCatching { VaskThemeStyle.valueOf(preferences.getString("themeStyle", null) ?: "") }
            .getOrDefault(VaskThemeStyle.CLASSIC)
    )

    val checklistToggleOverrides: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /**
     * Both controllers receive this store, so they are created after every field they may read
     * from it.
     */
    private val messageController = VaskMessageController(this)
    private val callController = VaskCallController(this)


    /**
     * SOCKS proxy through the active tunnel, or null while the tunnel is down.
     */
    private val socksProxy: Proxy?
        get() = if (tunnelManager.status.isActive) {
            // Status is read again inside the branch; host and port come from this second read,
            // not the one that checked isActive.
            val status = tunnelManager.status
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(status.socksProxyHost, status.socksProxyPort))
        } else null

    internal fun backendClient(): VaskBackendClient = backendClient

    // ---- Delegated state from VaskMessageController ----
    val messages get() = messageController.messages
    val activeChatId get() = messageController.currentlyActiveChatId

    // ---- Delegated state from VaskCallController ----
    val incomingCall get() = callController.incomingCall
    val activeCall get() = callController.activeCall
    fun scheduleTurnRttReporting() = callController.scheduleTurnRttReporting()
    val callStatusRes get() = callController.callStatusRes
    val callMuted get() = callController.callMuted
    val callSpeakerEnabled get() = callController.callSpeakerEnabled
    val callCameraEnabled get() = callController.callCameraEnabled
    val remoteCameraEnabled get() = callController.remoteCameraEnabled
    val remoteMuted get() = callController.remoteMuted
    val translatorState get() = callController.translatorController.translatorState
    val translatorProvider get() = callController.translatorController.translatorProvider
    val translatorError get() = callController.translatorController.translatorError
    val translatorRequestedByMe get() = callController.translatorController.translatorRequestedByMe
    val incomingTranslatorRequest get() = callController.translatorController.incomingTranslatorRequest
    val incomingTranslatorProvider get() = callController.translatorController.incomingTranslatorProvider
    val availableTranslatorProviders get() = callController.translatorController.availableProviders
    val defaultTranslatorProvider get() = callController.translatorController.defaultProvider
    val translatorProviderLanguages get() = callController.translatorController.providerLanguages
    val translatorController get() = callController.translatorController

    fun setCallMinimized(minimized: Boolean) {
        callMinimized.value = minimized
    }

    fun createPlaylist(title: String): VaskPlaylist {
        val playlist = VaskPlaylist(title = title)
        // New playlists go to the front of the list; the list is replaced, not mutated, so Compose
        // sees the change.
        playlists.value = listOf(playlist) + playlists.value
        saveAsync()
        return playlist
    }

    fun renamePlaylist(id: String, title: String) {
        playlists.value = playlists.value.map {
            // Only the matching playlist gets a new updatedAt; an unknown id leaves the list
            // unchanged, but it is still saved.
            if (it.id == id) it.copy(title = title, updatedAt = Instant.now().toString()) else it
        }
        saveAsync()
    }

    fun deletePlaylist(id: String) {
        playlists.value = playlists.value.filterNot { it.id == id }
        saveAsync()
    }

    fun addTrackToPlaylist(playlistId: String, chatId: String, messageId: String): Boolean {
        // Returns false both for an unknown playlist and for a track already in it, so callers
        // can't tell which.
        val playlist = playlists.value.find { it.id == playlistId } ?: return false
        val ref = VaskPlaylistTrackRef(chatId = chatId, messageId = messageId)
        // A track is identified by chat id and message id together, so the same message is never
        // added twice to one playlist.
        if (ref in playlist.trackRefs) return false
        playlists.value = playlists.value.map {
            if (it.id == playlistId) it.copy(trackRefs = it.trackRefs + ref, updatedAt = Instant.now().toString()) else it
        }
        saveAsync()
        return true
    }

    fun removeTrackFromPlaylist(playlistId: String, messageId: String) {
        playlists.value = playlists.value.map {
            if (it.id == playlistId) {
                // Removal matches on message id alone, so every ref with that id is dropped
                // whatever its chat; updatedAt changes even if nothing was removed.
                it.copy(trackRefs = it.trackRefs.filterNot { ref -> ref.messageId == messageId }, updatedAt = Instant.now().toString())
            } else it
        }
        saveAsync()
    }

    // ---------- Link preview ----------

    fun linkPreviewFor(url: String): VaskLinkPreview? = linkPreviews[url]

    fun loadLinkPreview(url: String) {
        // A cached preview, including one that is still on its way, is never refetched; a failed
        // fetch stores nothing, so a later call retries.
        if (linkPreviews.containsKey(url)) return
        // Without a session there is nothing to fetch with, so the call is silently dropped.
        val token = sessionToken() ?: return
        Thread {
            val preview = runCatching {
                parseLinkPreview(backendClient().fetchLinkPreview(token, url))
            }.getOrNull() ?: return@Thread
            // YouTube previews without a title are completed client-side via oEmbed.
            val enriched = enrichYouTubePreview(preview, url)
            // The map is Compose state read by the UI, so it is only written on the main thread.
            mainHandler.post { linkPreviews[url] = enriched }
        }.start()
    }

    /** Fills in title, author and thumbnail of a YouTube preview via the public oEmbed API. */
    private fun enrichYouTubePreview(preview: VaskLinkPreview, url: String): VaskLinkPreview {
        // Only YouTube previews that came back with a blank title are completed; everything else
        // passes through unchanged.
        if (preview.siteName != "YouTube" || preview.title.isNotBlank()) return preview
        return runCatching {
            // The page URL is form-encoded because it is passed as a query parameter of the oEmbed
            // request.
            val connection = (URL("https://www.youtube.com/oembed?url=${URLEncoder.encode(url, "UTF-8")}&format=json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15")
            }
            // A non-2xx oEmbed reply keeps the server's preview as it was.
            if (connection.responseCode !in 200..299) return preview
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // Each field falls back to the server value when oEmbed leaves it blank, so enrichment
            // never clears data.
            preview.copy(
                title = json.optString("title").ifBlank { preview.title },
                description = json.optString("author_name").ifBlank { preview.description },
                imageUrl = json.optString("thumbnail_url").ifBlank { null } ?: preview.imageUrl
            )
        }.getOrNull() ?: preview
    }

    fun clearBotDraft(chatId: String) {
        botDraftState.remove(chatId)
    }

    // ---------- Typing ----------

    fun sendTypingEvent(chatId: String, eventType: String) {
        // Both strings are escaped with JSONObject.quote, so quotes or backslashes in them cannot
        // break the JSON envelope.
        val json = """{"eventType":${JSONObject.quote(eventType)},"payload":{"chatId":${JSONObject.quote(chatId)}}}"""
        // Logs whether the frame was actually handed to the socket, alongside the connection
        // state.
        val sent = realtimeClient?.send(json) ?: false
        Log.d("VaskTyping", "[SEND] $eventType chat=${chatId.take(8)} sent=$sent connected=${realtimeClient?.isConnected()} json=$json")
    }


    /**
     * Overrides are keyed as "messageId:itemId"; null means the item has no local override.
     */
    fun checklistToggleOverride(messageId: String, itemId: String): Boolean? =
        checklistToggleOverrides["$messageId:$itemId"]


}
