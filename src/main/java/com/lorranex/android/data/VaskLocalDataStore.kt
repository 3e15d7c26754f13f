/*
 * Holds the app's process-wide client state and serves as the single entry point the UI calls. A
 * lazily created singleton builds the backend client, the repositories, the realtime socket client
 * and the per-feature controllers, and wires them together with closure objects and lambdas that
 * read back into this store. Compose state for settings, pending notification targets, optimistic
 * overrides and the audio library lives here, while messages, chats, calls and vaults are getters
 * onto the owning controllers. Network work runs on short-lived threads and posts its results
 * through the main-looper handler before touching state or calling back. Local state is one JSON
 * snapshot, restored by load() at the end of construction and written by save() or saveAsync();
 * settings go to SharedPreferences.
 */
package com.lorranex.android.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.BuildConfig
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.call.VaskAndroidWebRTCCallService
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.call.VaskForegroundCallAudioService
import com.lorranex.android.call.VaskGroupCallController
import com.lorranex.android.chat.VaskAttachmentController
import com.lorranex.android.chat.VaskChatController
import com.lorranex.android.chat.VaskGroupChatController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.contacts.VaskAvatarCache
import com.lorranex.android.contacts.VaskContactController
import com.lorranex.android.diagnostics.VaskDiagnosticsReporter
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.network.VaskNodeSelector
import com.lorranex.android.network.VaskRealtimeClient
import com.lorranex.android.network.VaskRefreshCoordinator
import com.lorranex.android.network.VaskTunnelManager
import com.lorranex.android.notifications.VaskPushTokenRegistrar
import com.lorranex.android.translator.StandaloneSessionRecord
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskThemeStyle
import com.lorranex.android.ui.toFilePath
import com.lorranex.android.vault.VaskVaultController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/**
 * Only getInstance can construct this. Property initializers and init blocks run top to bottom, so
 * everything load() touches must be declared above the first init block. Lambdas given to the
 * earlier collaborators may read controllers that are only assigned inside that block, so they
 * must not run before construction finishes.
 */
class VaskLocalDataStore private constructor(internal val context: Context) {


    companion object {
        /**
         * Volatile makes the published instance visible to threads that read it on the unlocked
         * fast path of getInstance.
         */
        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * Uses double-checked locking. The first read skips the lock once an instance exists, and
         * the second read inside synchronized stops two racing callers from both constructing. The
         * application context is stored, so the store never keeps an Activity alive, and the
         * context passed to any later call is ignored.
         */
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                instance ?: VaskLocalDataStore(context.applicationContext).also {
                    instance = it
                }
            }


        /**
         * Returns null until some caller has gone through getInstance; it never creates the store.
         */
        fun peekInstance(): VaskLocalDataStore? = instance
    }

    /**
     * These three fields are filled by the backend client's callbacks: the path on each request,
     * and the status code with its message on errors. Several methods below also overwrite
     * lastApiError with an "http_<status>" string when a call fails.
     */
    internal var lastApiError: String? = null
    internal var lastApiPath: String? = null
    internal var lastApiStatusCode: Int? = null
    /**
     * Counts started minus stopped activities. Only the change from 0 to 1 is treated as coming to
     * the foreground.
     */
    private var visibleActivityCount = 0

    /**
     * Holds the single JSON snapshot that load() restores and save()/saveAsync() rewrite through
     * localPersistence.
     */
    private val dataFile = File(context.filesDir, "vask-local-data.json")
    internal val localPersistence = VaskLocalPersistence(dataFile)
    internal val avatarDir = File(context.filesDir, "avatars")
    internal val audioDir = File(context.filesDir, "audio")

    /**
     * Stores the settings and device id. The same preferences object is also handed to the crypto
     * service, the group chat controller and the secure token store.
     */
    internal val preferences = context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
    /**
     * Every background thread in this class posts its result through this handler, so state
     * changes and callbacks run on the main thread.
     */
    internal val mainHandler = Handler(context.mainLooper)
    private val webRTCCallService = VaskAndroidWebRTCCallService(context)
    private val callAudioService = VaskForegroundCallAudioService(context)
    internal val cryptoService = AndroidVaskCryptoService(preferences)
    /**
     * The avatar cache writes into avatarDir, which the init block creates before load() warms the
     * cache.
     */
    internal val avatarCache = VaskAvatarCache(
        context,
        avatarDir,
        VaskLocalDataStoreAvatarCacheClosure(this),
    )
    internal val tunnelManager = VaskTunnelManager(context)
    /**
     * The two middle lambdas record the last request path and the last error code and message. The
     * proxy supplier is read on each call, so a tunnel going up or down takes effect without
     * rebuilding the client.
     */
    internal val backendClient = VaskBackendClient(
        VaskLocalDataStoreBackendClientClosure(this),
        { path -> lastApiPath = path },
        { code, message -> lastApiStatusCode = code; lastApiError = message },
        { socksProxy },
    )
    internal val authRepository = VaskAuthRepository(backendClient, VaskLocalDataStoreAuthRepositoryClosure(this))
    private val contactRepository = VaskContactRepository(backendClient)
    private val chatRepository = VaskChatRepository(backendClient)
    internal val messageRepository = VaskMessageRepository(backendClient)
    private val callRepository = VaskCallRepository(backendClient)
    internal val groupRepository = VaskGroupChatRepository(backendClient)
    internal val invitationRepository = VaskInvitationRepository(backendClient)
    internal val vpnKeysRepository = VaskVpnKeysRepository(backendClient)
    private val vaultRepository = VaskVaultRepository(backendClient)
    /**
     * Chat attachments, vault uploads and the shared audio library all go through this repository.
     * Its audio files go under audioDir.
     */
    private val attachmentRepository = VaskAttachmentRepository(
        context,
        VaskLocalDataStoreAttachmentRepositoryClosure(this),
        VaskLocalDataStoreAttachmentRepositoryClosure2(this),
        audioDir,
    )
    /**
     * The coordinator gets the four remote loaders as lambdas. refreshCoreRemote asks it to run
     * them, then loads groups separately.
     */
    private val refreshCoordinator = VaskRefreshCoordinator(
        VaskLocalDataStoreRefreshCoordinatorClosure(this),
        { loadContactsRemote() },
        { loadChatsRemote() },
        { loadVaultsRemote() },
        { loadCallsRemote() },
    )

    internal val realtimeClient = VaskRealtimeClient(
        mainHandler,
        { sessionTokenAvailable.value },
        VaskLocalDataStoreRealtimeClientClosure2(this),
        {
            // After a reconnect, catch up on call state that may have been missed.
            loadCallsRemote(true)
            // These calls reach callController and messageController, which are assigned later in
            // init. The lambda only works once construction has finished.
            callController.verifyActiveCallWithServer()
            // Resend messages still waiting in the outgoing queue.
            messageController.retryPending()
        },
        { socksProxy },
        { backendWsBaseUrl().trimEnd('/') + "/ws" },
        { sessionToken() },
    )

    internal val diagnosticsReporter = VaskDiagnosticsReporter()

    /**
     * Only onActivityStarted and onActivityStopped do anything. They keep visibleActivityCount so
     * the realtime client and the tunnel are poked only when the app returns to the foreground.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            visibleActivityCount++
            if (visibleActivityCount == 1) {
                Log.d("VaskRealtime", "App came to foreground — reconnectIfNeeded")
                realtimeClient.reconnectIfNeeded()
                // App foregrounded: re-probe the tunnel.
                tunnelManager.onAppForeground()
            }
        }
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) { visibleActivityCount-- }
        override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * The state holders below are declared without initializers and assigned in the init block.
     * The order of assignment there matters, because load() at its end fills them.
     */
    val profile: MutableState<VaskProfile>
    val callMinimized: MutableState<Boolean>
    val playlists: MutableState<List<VaskPlaylist>>
    val peerTypingState: SnapshotStateMap<String, String>
    /**
     * Pending typing-indicator expiry tasks, keyed like peerTypingState. It is a plain map, so
     * changing it causes no recomposition.
     */
    internal val peerTypingExpiry: MutableMap<String, Runnable>
    val botDraftState: SnapshotStateMap<String, String>
    val linkPreviews: SnapshotStateMap<String, VaskLinkPreview>
    val appearanceMode: MutableState<VaskAppearanceMode>
    val themeStyle: MutableState<VaskThemeStyle>
    /**
     * Keyed "messageId:itemId" and holds the optimistic checked value of a checklist item until
     * the message controller clears it.
     */
    val checklistToggleOverrides: SnapshotStateMap<String, Boolean>
    /**
     * Keyed by message id. The value is the emoji the current user has toggled to, and an empty
     * string stands for removing their reaction.
     */
    val reactionToggleOverrides: SnapshotStateMap<String, String>
    val localErrorRes: MutableState<Int?>
    val activationComplete: MutableState<Boolean>
    val inviteCode: MutableState<String?>
    /**
     * Keyed "messageId:language". It is written to the snapshot and merged back in load().
     */
    private val messageTranslationCache: MutableMap<String, String>
    val currentDeviceId: MutableState<String?>
    val wallpaperVersion: MutableState<Int>
    val sessionTokenAvailable: MutableState<Boolean>
    val pendingNotificationChatId: MutableState<String?>
    val pendingNotificationGroupCallId: MutableState<String?>
    val pendingNotificationOpenCalls: MutableState<Boolean>
    private val groupMessagesLoading: MutableState<Boolean>
    /**
     * Stays true while either one-to-one messages or group messages are loading.
     */
    val messagesLoading: State<Boolean>
    internal val contactController: VaskContactController
    internal val chatController: VaskChatController
    internal val groupChatController: VaskGroupChatController
    internal val groupCallController: VaskGroupCallController
    internal val messageController: VaskMessageController
    internal val attachmentController: VaskAttachmentController
    internal val vaultController: VaskVaultController
    val callController: VaskCallController
    val backendEnvironmentMode: MutableState<VaskBackendEnvironmentMode>
    val customBackendApiBaseUrl: MutableState<String>
    val openLinksInPrivateBrowser: MutableState<Boolean>
    val translatorEnabled: MutableState<Boolean>
    val translatorProviderPref: MutableState<String>
    val translatorOutputLanguage: MutableState<String>
    val translatorVoiceClone: MutableState<Boolean>
    val standaloneTheirLanguage: MutableState<String>
    val standaloneProvider: MutableState<String>
    val standaloneMyLanguage: MutableState<String>
    /**
     * The last route name reported by the UI, starting at "unknown".
     */
    internal var currentDiagnosticsRoute: String

    /**
     * Registration only happens when the application context really is an Application; the safe
     * cast skips it otherwise.
     */
    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // Evaluate the tunnel on app start and re-probe it whenever the network changes.
        tunnelManager.startupEvaluate("https://api.backend.example")
        tunnelManager.registerNetworkCallback("https://api.backend.example")

        profile = mutableStateOf(VaskProfile())
        callMinimized = mutableStateOf(false)
        playlists = mutableStateOf<List<VaskPlaylist>>(emptyList())
        peerTypingState = mutableStateMapOf()
        peerTypingExpiry = LinkedHashMap()
        botDraftState = mutableStateMapOf()
        linkPreviews = mutableStateMapOf()
        appearanceMode = mutableStateOf(readAppearanceMode())
        themeStyle = mutableStateOf(readThemeStyle())
        checklistToggleOverrides = mutableStateMapOf()
        reactionToggleOverrides = mutableStateMapOf()
        localErrorRes = mutableStateOf(null)
        activationComplete = mutableStateOf(false)
        inviteCode = mutableStateOf(null)
        messageTranslationCache = LinkedHashMap()
        // The device id registered on the server for this key pair. It is cleared when the key
        // pair is regenerated and set by ensureRegisteredDeviceKey.
        currentDeviceId = mutableStateOf(preferences.getString("currentDeviceId", null))
        wallpaperVersion = mutableStateOf(0)
        // Any exception while reading the secure token store counts as "no token". load() relies
        // on this flag to drop a cached activated state.
        sessionTokenAvailable = mutableStateOf(runCatching { VaskSecureTokenStore.read(context, preferences) != null }.getOrDefault(false))
        pendingNotificationChatId = mutableStateOf(null)
        pendingNotificationGroupCallId = mutableStateOf(null)
        pendingNotificationOpenCalls = mutableStateOf(false)
        groupMessagesLoading = mutableStateOf(false)
        // Assigned before messageController exists, but the lambda is evaluated only when the
        // derived state is read, which happens after init finishes.
        messagesLoading = derivedStateOf {
            messageController.messagesLoading.value || groupMessagesLoading.value
        }
        // The controllers are built in dependency order. The chat controller is handed the contact
        // controller directly, so contactController must already exist here.
        contactController = VaskContactController(
            mainHandler,
            VaskLocalDataStoreContactControllerClosure(this),
            contactRepository,
            avatarCache,
            { res: Int -> context.getString(res) },
            VaskLocalDataStoreContactControllerClosure3(this),
            VaskLocalDataStoreContactControllerClosure4(this),
        )
        chatController = VaskChatController(
            mainHandler,
            VaskLocalDataStoreChatControllerClosure(this),
            chatRepository,
            VaskLocalDataStoreChatControllerClosure2(contactController),
            VaskLocalDataStoreChatControllerClosure3(contactController),
            VaskLocalDataStoreChatControllerClosure4(this),
            VaskLocalDataStoreChatControllerClosure5(this),
        )
        groupChatController = VaskGroupChatController(
            mainHandler,
            VaskLocalDataStoreGroupChatControllerClosure(this),
            groupRepository,
            attachmentRepository,
            VaskLocalDataStoreGroupChatControllerClosure2(this),
            File(context.filesDir, "groupAvatars"),
            backendClient,
            { profile.value.id },
            preferences,
            VaskLocalDataStoreGroupChatControllerClosure4(this),
            VaskLocalDataStoreGroupChatControllerClosure5(this),
            VaskLocalDataStoreGroupChatControllerClosure6(this),
            VaskLocalDataStoreGroupChatControllerClosure7(this),
        )
        groupCallController = VaskGroupCallController(
            context,
            mainHandler,
            VaskLocalDataStoreGroupCallControllerClosure(this),
            groupRepository,
        )
        // The four named hooks send the optimistic checklist and reaction overrides back into the
        // maps in this store, so the UI can apply them with messageWithChecklistOverrides and
        // messageWithReactionOverrides.
        messageController = VaskMessageController(
            context,
            mainHandler,
            VaskLocalDataStoreMessageControllerClosure(this),
            { profile.value.id },
            messageRepository,
            cryptoService,
            VaskLocalDataStoreMessageControllerClosure3(this),
            VaskLocalDataStoreMessageControllerClosure4(this),
            { chatId: String -> chatController.chat(chatId) },
            { contactId: String -> contactController.contact(contactId) },
            { loadChatsRemote() },
            VaskLocalDataStoreMessageControllerClosure8(this),
            VaskLocalDataStoreMessageControllerClosure9(this),
            registerChecklistOverride = VaskLocalDataStoreMessageControllerClosure10(this),
            clearChecklistOverride = VaskLocalDataStoreMessageControllerClosure11(this),
            registerReactionOverride = VaskLocalDataStoreMessageControllerClosure12(this),
            clearReactionOverride = VaskLocalDataStoreMessageControllerClosure13(this),
        )
        attachmentController = VaskAttachmentController(
            context,
            mainHandler,
            VaskLocalDataStoreAttachmentControllerClosure(this),
            { profile.value.id },
            attachmentRepository,
            { messages },
            VaskLocalDataStoreAttachmentControllerClosure4(this),
            VaskLocalDataStoreAttachmentControllerClosure5(this),
        )
        // The vault controller sets the attachment controller's attachmentUploading flag, so vault
        // uploads and chat uploads share one progress flag.
        vaultController = VaskVaultController(
            mainHandler,
            VaskLocalDataStoreVaultControllerClosure(this),
            vaultRepository,
            attachmentRepository,
            { value: Boolean -> attachmentController.attachmentUploading.value = value },
            VaskLocalDataStoreVaultControllerClosure3(this),
            VaskLocalDataStoreVaultControllerClosure4(this),
            VaskLocalDataStoreVaultControllerClosure5(this),
            backendClient,
        )
        // The call controller receives the realtime connection state, the translator output
        // language and the tunnel evaluation as live lambdas, not as copied values.
        callController = VaskCallController(
            context,
            mainHandler,
            VaskLocalDataStoreCallControllerClosure(this),
            { profile.value },
            callRepository,
            webRTCCallService,
            callAudioService,
            { realtimeClient.isConnected },
            VaskLocalDataStoreCallControllerClosure4(realtimeClient),
            VaskLocalDataStoreCallControllerClosure5(this),
            { translatorOutputLanguage.value },
            { url: String -> tunnelManager.evaluate(url) },
        )
        // An unreadable stored name falls back to Production (see readBackendEnvironmentMode). The
        // custom URL defaults to empty, and links open in the private browser unless turned off.
        backendEnvironmentMode = mutableStateOf(readBackendEnvironmentMode())
        customBackendApiBaseUrl = mutableStateOf(preferences.getString("customBackendApiBaseUrl", "").orEmpty())
        openLinksInPrivateBrowser = mutableStateOf(preferences.getBoolean("openLinksInPrivateBrowser", true))
        // Translator settings persisted in preferences.
        translatorEnabled = mutableStateOf(preferences.getBoolean("translator_enabled", false))
        translatorProviderPref = mutableStateOf(preferences.getString("translator_provider", "") ?: "")
        // Output language defaults to "en". Their language defaults to "auto" and the standalone
        // provider to "alibaba" when nothing is stored.
        translatorOutputLanguage = mutableStateOf(preferences.getString("translator_output_language", "en") ?: "en")
        translatorVoiceClone = mutableStateOf(preferences.getBoolean("translator_voice_clone", false))
        standaloneTheirLanguage = mutableStateOf(
            preferences.getString("standalone_their_language", "auto") ?: "auto",
        )
        standaloneProvider = mutableStateOf(
            preferences.getString("standalone_provider", "alibaba") ?: "alibaba",
        )
        // Defaults to the system language when nothing is stored.
        standaloneMyLanguage = mutableStateOf(
            preferences.getString("standalone_my_language", null) ?: standaloneSystemLanguageCode(),
        )
        currentDiagnosticsRoute = "unknown"
        // Both directories are created before load(), so restoring avatars and audio paths has a
        // place to land.
        avatarDir.mkdirs()
        audioDir.mkdirs()

        // The call hooks are set before load(), so calls restored from the snapshot already see
        // them.
        callController.onCallConcluded = VaskLocalDataStoreClosure(this)
        callController.onCallStarted = VaskLocalDataStoreClosure2(this)
        // load() runs last because it fills every controller and state holder assigned above.
        load()
    }

    /**
     * Declared after the first init block, so these and the fields below are only initialized
     * after load() has returned. load() must not touch any of them.
     */
    internal val autoReportedCallIds = ArrayDeque<String>()
    internal val autoReportTimestampsMs = ArrayDeque<Long>()

    /**
     * A concurrent map, because acquireKnigavuheAudio writes it from one worker thread and
     * resolveAudiobookPart reads it from another. The key is the sanitized title and the value is
     * the ordered list of part URLs.
     */
    val audiobookParts = ConcurrentHashMap<String, List<String>>()
    /**
     * Call ids marked as ad-hoc rooms. markAdhocRoom keeps the list free of duplicates.
     */
    val adhocRoomIds = mutableStateListOf<String>()
    val roomAvatarLocalUris = mutableStateMapOf<String, String>()
    /**
     * A synchronized set, so adding and checking from different threads does not corrupt it.
     */
    internal val roomAvatarAttempts: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * A one-shot request that consumeCancelRoomNavigation reads and resets.
     */
    val roomNavigationCancel: MutableState<String?> = mutableStateOf(null)
    val voiceProfileStatus: MutableState<VoiceProfileStatus?> = mutableStateOf(null)
    private val libraryCacheFile = File(context.filesDir, "vask-library-cache.json")
    /**
     * The library track list is cached in its own file, separate from the main snapshot, so
     * refreshing the library never rewrites the chat data.
     */
    internal val libraryCache = VaskLocalPersistence(libraryCacheFile)
    var libraryTracks: List<VaskLibraryTrackDto> by mutableStateOf(emptyList())
    var libraryLoading: Boolean by mutableStateOf(false)
    var libraryErrorRes: Int? by mutableStateOf(null)
    var libraryImported: Boolean by mutableStateOf(false)

    init {
        // Set after both callRepository and realtimeClient exist. The lambda hands the repository
        // the current client when it is called.
        callRepository.realtimeProvider = { realtimeClient }
    }

    /** Set once the first full global sync of this process has fired. */
    private var bulkSyncTriggered = false

    /** Guards against overlapping global syncs. */
    @Volatile
    internal var globalSyncInFlight = false

    /** Timestamp of the last global sync. */
    @Volatile
    internal var lastGlobalSyncAt: String? = null


    /**
     * SOCKS proxy through the active tunnel, or null while the tunnel is down.
     */
    internal val socksProxy: Proxy?
        get() = if (tunnelManager.status.isActive) {
            // A new Proxy object is built on each access from the tunnel's current SOCKS host and
            // port.
            val status = tunnelManager.status
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(status.socksProxyHost, status.socksProxyPort))
        } else null

    // ---- Delegated state from VaskMessageController ----
    val messages get() = messageController.messages
    val activeChatId get() = messageController.currentlyActiveChatId

    // ---- Delegated state from VaskCallController ----
    val incomingCall get() = callController.incomingCall
    val activeCall get() = callController.activeCall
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

    /**
     * True while any optimistic checklist or reaction toggle is still waiting for confirmation.
     */
    val hasPendingOverrides: Boolean
        get() = checklistToggleOverrides.isNotEmpty() || reactionToggleOverrides.isNotEmpty()
    val messagesErrorRes: MutableState<Int?>
        get() = messageController.messagesErrorRes

    /**
     * Recomputed on every access: contacts marked callable, minus any whose target user is the
     * current profile.
     */
    val callableContacts: List<VaskContact>
        get() = contacts
            .filter { it.isCallableContact }
            .filter { it.targetUserId != profile.value.id }

    val attachmentUploading: MutableState<Boolean>
        get() = attachmentController.attachmentUploading
    val contacts: SnapshotStateList<VaskContact>
        get() = contactController.contacts
    val chats: SnapshotStateList<VaskChat>
        get() = chatController.chats
    val calls: SnapshotStateList<VaskVoiceCall>
        get() = callController.calls
    val groups: SnapshotStateList<VaskGroupChat>
        get() = groupChatController.groups
    val groupMessages: MutableState<Map<String, List<VaskGroupMessage>>>
        get() = groupChatController.messagesByGroup
    val activeGroupCall: VaskGroupCall?
        get() = groupCallController.activeCall
    val contactsLoading: MutableState<Boolean>
        get() = contactController.contactsLoading
    val chatsLoading: MutableState<Boolean>
        get() = chatController.chatsLoading
    val callsLoading: MutableState<Boolean>
        get() = callController.callsLoading
    val contactsErrorRes: MutableState<Int?>
        get() = contactController.contactsErrorRes
    val chatsErrorRes: MutableState<Int?>
        get() = chatController.chatsErrorRes
    val callsErrorRes: MutableState<Int?>
        get() = callController.callsErrorRes
    val vaults: SnapshotStateList<VaskVault>
        get() = vaultController.vaults
    val vaultItems: SnapshotStateList<VaskVaultItem>
        get() = vaultController.vaultItems
    val vaultsLoading: MutableState<Boolean>
        get() = vaultController.vaultsLoading
    val vaultItemsLoading: MutableState<Boolean>
        get() = vaultController.vaultItemsLoading
    val vaultsErrorRes: MutableState<Int?>
        get() = vaultController.vaultsErrorRes
    val vaultItemsErrorRes: MutableState<Int?>
        get() = vaultController.vaultItemsErrorRes

    val eglBaseContext: org.webrtc.EglBase.Context?
        get() = callController.eglBaseContext

    /**
     * Writing "ru" here changes the API and socket base URLs and makes
     * attachmentNodeBaseUrlForChat return the ru node.
     */
    var autoTurnDebugForcedRegion: String
        get() = callController.autoTurnDebugForcedRegion
        set(value) { callController.autoTurnDebugForcedRegion = value }

    internal fun backendClient(): VaskBackendClient = backendClient
    fun scheduleTurnRttReporting() = callController.scheduleTurnRttReporting()

    fun setCallMinimized(minimized: Boolean) {
        callMinimized.value = minimized
    }

    /**
     * Prepends the new playlist and assigns a new list, so observers of the state see the change.
     * The snapshot is then saved asynchronously.
     */
    fun createPlaylist(title: String): VaskPlaylist {
        val playlist = VaskPlaylist(title = title)
        playlists.value = listOf(playlist) + playlists.value
        saveAsync()
        return playlist
    }

    /**
     * Only the matching playlist gets a new title and updatedAt timestamp. An unknown id leaves
     * the list unchanged but still saves.
     */
    fun renamePlaylist(id: String, title: String) {
        playlists.value = playlists.value.map {
            if (it.id == id) it.copy(title = title, updatedAt = Instant.now().toString()) else it
        }
        saveAsync()
    }

    fun deletePlaylist(id: String) {
        playlists.value = playlists.value.filterNot { it.id == id }
        saveAsync()
    }

    /**
     * Returns false for an unknown playlist, and also when an equal chat/message ref is already in
     * it. Otherwise it appends the ref, stamps updatedAt and saves.
     */
    fun addTrackToPlaylist(playlistId: String, chatId: String, messageId: String): Boolean {
        val playlist = playlists.value.find { it.id == playlistId } ?: return false
        val ref = VaskPlaylistTrackRef(chatId = chatId, messageId = messageId)
        if (ref in playlist.trackRefs) return false
        playlists.value = playlists.value.map {
            if (it.id == playlistId) it.copy(trackRefs = it.trackRefs + ref, updatedAt = Instant.now().toString()) else it
        }
        saveAsync()
        return true
    }

    /**
     * Removes every ref with this message id, whatever chat it came from, and stamps updatedAt on
     * the matching playlist.
     */
    fun removeTrackFromPlaylist(playlistId: String, messageId: String) {
        playlists.value = playlists.value.map {
            if (it.id == playlistId) {
                it.copy(trackRefs = it.trackRefs.filterNot { ref -> ref.messageId == messageId }, updatedAt = Instant.now().toString())
            } else it
        }
        saveAsync()
    }

    // ---------- Link preview ----------

    fun linkPreviewFor(url: String): VaskLinkPreview? = linkPreviews[url]

    /**
     * A URL is skipped only once its preview is stored. A fetch that fails stores nothing, so a
     * later call tries again, and calls made before the first result arrives each start their own
     * fetch.
     */
    fun loadLinkPreview(url: String) {
        if (linkPreviews.containsKey(url)) return
        val token = sessionToken() ?: return
        Thread {
            val preview = runCatching {
                backendClient().fetchLinkPreview(token, url).parseLinkPreview()
            }.getOrNull() ?: return@Thread
            // YouTube previews without a title are completed client-side via oEmbed.
            val enriched = enrichYouTubePreview(preview, url)
            // The SnapshotStateMap is written on the main thread, not the worker thread.
            mainHandler.post { linkPreviews[url] = enriched }
        }.start()
    }

    /** Fills in title, author and thumbnail of a YouTube preview via the public oEmbed API. */
    private fun enrichYouTubePreview(preview: VaskLinkPreview, url: String): VaskLinkPreview {
        // Only YouTube previews with a blank title go to the network; any other preview is
        // returned unchanged.
        if (preview.siteName != "YouTube" || preview.title.isNotBlank()) return preview
        return runCatching {
            // The page URL is URL-encoded into the query, and connect and read time out after 8
            // seconds.
            val connection = (URL("https://www.youtube.com/oembed?url=${URLEncoder.encode(url, "UTF-8")}&format=json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15")
            }
            // This returns from enrichYouTubePreview itself, because runCatching is inline. A
            // non-2xx reply keeps the original preview.
            if (connection.responseCode !in 200..299) return preview
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // The oEmbed author name goes into the description field. Any blank field in the
            // response keeps the preview's existing value.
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
        // The event is built by hand. JSONObject.quote escapes and quotes both values, so a chat
        // id containing quotes still gives valid JSON.
        val json = """{"eventType":${JSONObject.quote(eventType)},"payload":{"chatId":${JSONObject.quote(chatId)}}}"""
        val sent = realtimeClient?.send(json) ?: false
        // Only the first 8 characters of the chat id are logged.
        Log.d("VaskTyping", "[SEND] $eventType chat=${chatId.take(8)} sent=$sent connected=${realtimeClient?.isConnected} json=$json")
    }


    fun checklistToggleOverride(messageId: String, itemId: String): Boolean? =
        checklistToggleOverrides["$messageId:$itemId"]

    /**
     * Applies the pending reaction for the current user. An empty override becomes null, which is
     * passed to VaskReactionOps.replacing as "no reaction from me".
     */
    fun messageWithReactionOverrides(message: VaskMessage): VaskMessage {
        val override = reactionToggleOverrides[message.id] ?: return message
        val myId = profile.value.id
        return message.copy(reactions = VaskReactionOps.replacing(message.reactions, myId, override.ifEmpty { null }))
    }

    /**
     * Returns the same instance when no override changes an item. Example: overrides {"m1:a"=true}
     * on items a=false and b=true give a copy with a=true; if a were already true, the original
     * message comes back.
     */
    fun messageWithChecklistOverrides(message: VaskMessage): VaskMessage {
        if (checklistToggleOverrides.isEmpty()) return message
        val items = message.checklistItems ?: return message
        var changed = false
        val merged = items.map { item ->
            val override = checklistToggleOverride(message.id, item.id)
            if (override != null && override != item.checked) {
                changed = true
                item.copy(checked = override)
            } else {
                item
            }
        }
        return if (changed) message.copy(checklistItems = merged) else message
    }

    /**
     * The key format "messageId:itemId" must match the one checklistToggleOverride reads.
     */
    internal fun registerChecklistOverride(messageId: String, itemId: String, checked: Boolean) {
        checklistToggleOverrides["$messageId:$itemId"] = checked
    }

    internal fun clearChecklistOverride(messageId: String, itemId: String) {
        checklistToggleOverrides.remove("$messageId:$itemId")
    }

    fun registerReactionOverride(messageId: String, emoji: String) {
        reactionToggleOverrides[messageId] = emoji
    }

    fun clearReactionOverride(messageId: String) {
        reactionToggleOverrides.remove(messageId)
    }

    /**
     * Updates the state first, then persists the enum name with apply(), which writes to disk in
     * the background.
     */
    fun setAppearanceMode(mode: VaskAppearanceMode) {
        appearanceMode.value = mode
        preferences.edit().putString("appearanceMode", mode.name).apply()
    }

    fun setThemeStyle(style: VaskThemeStyle) {
        themeStyle.value = style
        preferences.edit().putString("themeStyle", style.name).apply()
    }

    /**
     * The group list is loaded outside the coordinator, right after the core refresh is started.
     */
    fun refreshCoreRemote() {
        refreshCoordinator.refreshCore()
        groupChatController.loadGroupsRemote()
    }

    /**
     * Reconnects so the socket URL from the new environment is used at once.
     */
    fun setBackendEnvironmentMode(mode: VaskBackendEnvironmentMode) {
        backendEnvironmentMode.value = mode
        preferences.edit().putString("backendEnvironmentMode", mode.name).apply()
        reconnectRealtime()
    }

    /**
     * An unknown preference string maps to NONE. The local mode is stored even without a session,
     * and only the server call needs a token. The server receives "auto", "ru" or "eu", and a
     * failure only records the HTTP status.
     */
    fun setNodePreference(preference: String, context: Context) {
        val modePreference = VaskABTestMode.entries.firstOrNull { it.rawValue == preference } ?: VaskABTestMode.NONE
        VaskABTestMode.setCurrent(context, modePreference)
        val token = sessionToken() ?: return
        val apiSelection = when (modePreference) {
            VaskABTestMode.NONE -> "auto"
            VaskABTestMode.FORCE_RU -> "ru"
            VaskABTestMode.FORCE_EU -> "eu"
        }
        thread {
            runCatching { authRepository.saveNodePreference(token, apiSelection) }
                .onFailure {
                    (it as? VaskHttpException)?.let { httpEx -> lastApiError = "http_${httpEx.statusCode}" }
                }
        }
    }

    /**
     * Reconciles the local and server node choice. If the server says "auto" and the local mode is
     * not NONE, the local value is uploaded. If the server names a different value, the local mode
     * switches to the entry with that rawValue (NONE if none matches) and the socket reconnects on
     * the main thread. A failed fetch changes nothing.
     */
    fun syncNodePreferenceFromServer(context: Context) {
        val token = sessionToken() ?: return
        thread {
            runCatching { authRepository.fetchNodePreference(token) }
                .onSuccess { serverValue ->
                    val localMode = VaskABTestMode.current(context)
                    val localValue = if (localMode == VaskABTestMode.NONE) "auto" else localMode.rawValue

                    if (serverValue == "auto") {
                        if (localValue != "auto") {
                            runCatching { authRepository.saveNodePreference(token, localValue) }
                        }
                    } else if (serverValue != localValue) {
                        val newMode = VaskABTestMode.entries.firstOrNull { it.rawValue == serverValue } ?: VaskABTestMode.NONE
                        VaskABTestMode.setCurrent(context, newMode)
                        mainHandler.post { reconnectRealtime() }
                    }
                }
        }
    }

    /**
     * The trimmed value is what gets stored and used, and the socket reconnects so a custom
     * environment picks it up.
     */
    fun setCustomBackendApiBaseUrl(value: String) {
        val normalized = value.trim()
        customBackendApiBaseUrl.value = normalized
        preferences.edit().putString("customBackendApiBaseUrl", normalized).apply()
        reconnectRealtime()
    }

    fun setOpenLinksInPrivateBrowser(enabled: Boolean) {
        openLinksInPrivateBrowser.value = enabled
        preferences.edit().putBoolean("openLinksInPrivateBrowser", enabled).apply()
    }

    fun setTranslatorEnabled(enabled: Boolean) {
        translatorEnabled.value = enabled
        preferences.edit().putBoolean("translator_enabled", enabled).apply()
    }

    fun setTranslatorProviderPref(provider: String) {
        translatorProviderPref.value = provider
        preferences.edit().putString("translator_provider", provider).apply()
    }

    /**
     * Besides persisting it, the new language is announced to the call's translator controller.
     */
    fun setTranslatorOutputLanguage(language: String) {
        translatorOutputLanguage.value = language
        preferences.edit().putString("translator_output_language", language).apply()
        callController.translatorController.announceMyLanguage(language = language)
    }

    fun setTranslatorVoiceClone(enabled: Boolean) {
        translatorVoiceClone.value = enabled
        preferences.edit().putBoolean("translator_voice_clone", enabled).apply()
    }

    fun setStandaloneTheirLanguage(language: String) {
        standaloneTheirLanguage.value = language
        preferences.edit().putString("standalone_their_language", language).apply()
    }

    fun setStandaloneProvider(provider: String) {
        standaloneProvider.value = provider
        preferences.edit().putString("standalone_provider", provider).apply()
    }

    fun setStandaloneMyLanguage(language: String) {
        standaloneMyLanguage.value = language
        preferences.edit().putString("standalone_my_language", language).apply()
    }

    /**
     * A session with all four text fields blank is dropped without a request. Only a failure is
     * reported, through vaultItemsErrorRes.
     */
    fun saveTranslatorSession(session: StandaloneSessionRecord, vaultId: String) {
        val hasContent =
            session.listenSource.isNotBlank() ||
                session.listenTranslated.isNotBlank() ||
                session.speakSource.isNotBlank() ||
                session.speakTranslated.isNotBlank()
        if (!hasContent) return
        vaultController.createVaultTextItemRemote(
            vaultId = vaultId,
            text = session.vaultText(),
        ) { errRes ->
            if (errRes != null) vaultItemsErrorRes.value = errRes
        }
    }

    /**
     * Uses the system locale's language when it is in the supported list, otherwise "en". For
     * example a "pl" locale gives "en".
     */
    private fun standaloneSystemLanguageCode(): String {
        val systemLang = Locale.getDefault().language
        val supported = listOf("en", "ru", "es", "fr", "de", "pt", "zh", "ja", "ko", "ar", "it", "th", "vi", "id", "ms", "tr", "hi", "bn")
        return if (systemLang in supported) systemLang else "en"
    }

    /**
     * Fetches a standalone translator token and WebSocket endpoint for the given provider
     * from the backend. onResult receives (token, wsEndpoint, error); error is set when the
     * session has expired, the request failed or no token came back.
     */
    fun fetchStandaloneTranslatorCredential(
        provider: String = "openai",
        onResult: (_token: String?, _wsEndpoint: String?, error: String?) -> Unit,
    ) {
        // Without a session the callback runs at once on the caller's thread. Every other outcome
        // is posted to the main thread.
        val token = sessionToken()
        if (token == null) {
            onResult(null, null, "session_expired")
            return
        }
        Thread {
            val json = runCatching {
                callRepository.fetchStandaloneTranslatorCredential(token, provider)
            }
            mainHandler.post {
                json.onSuccess { obj ->
                    val ephemeral = obj.optString("token").takeIf { it.isNotBlank() }
                    val endpoint = obj.optString("wsEndpoint").takeIf { it.isNotBlank() }
                    // A blank token counts as missing and yields "credential_missing", even if an
                    // endpoint was returned.
                    onResult(ephemeral, endpoint, if (ephemeral == null) "credential_missing" else null)
                }.onFailure { e ->
                    val msg = (e as? com.lorranex.android.network.VaskHttpException)
                        ?.let { "http_${it.statusCode}" } ?: (e.message ?: "unknown")
                    onResult(null, null, msg)
                }
            }
        }.start()
    }

    /**
     * Returns null unless the chat and its contact both resolve and either the debug region or the
     * contact's node preference is "ru". In that case it returns the first production node in
     * region "ru", or null if there is none.
     */
    fun attachmentNodeBaseUrlForChat(chatId: String): String? {
        val chat = chat(chatId) ?: return null
        val contact = contact(chat.contactId) ?: return null
        val traceableRegion = callController.autoTurnDebugForcedRegion == "ru" ||
            contact.nodePreference == "ru"
        if (!traceableRegion) return null
        return VaskNodeSelector.productionNodes.firstOrNull { it.region == "ru" }?.apiBase
    }

    /**
     * Order of precedence: a custom environment URL, then the A/B mode's API base, then the ru
     * production node when the debug region forces "ru", then the fixed default host.
     */
    fun backendApiBaseUrl(): String {
        customBackendBaseUrl()?.let { return it }
        val apiBase = VaskABTestMode.current(context).apiBase
        if (apiBase != null) {
            return apiBase
        }

        val forced = callController.autoTurnDebugForcedRegion
        if (forced == "ru") {
            return VaskNodeSelector.productionNodes.firstOrNull { it.region == "ru" }?.apiBase
                ?: "https://api.vask.example"
        }
        return "https://api.vask.example"
    }

    /**
     * Same precedence as backendApiBaseUrl. A custom API URL and the forced ru node are turned
     * into socket URLs with deriveWsBaseUrl.
     */
    fun backendWsBaseUrl(): String {
        customBackendBaseUrl()?.let { return deriveWsBaseUrl(it) }
        val wsBase = VaskABTestMode.current(context).wsBase
        if (wsBase != null) {
            return wsBase
        }
        val forced = callController.autoTurnDebugForcedRegion
        if (forced == "ru") {
            val apiBase = VaskNodeSelector.productionNodes.firstOrNull { it.region == "ru" }?.apiBase
            return apiBase?.let(::deriveWsBaseUrl) ?: "wss://api.vask.example"
        }
        return "wss://api.vask.example"
    }

    /**
     * Any exception from the health check counts as not connected. The error resource is given
     * only when the check fails.
     */
    fun checkBackendConnection(onResult: (Boolean, Int?) -> Unit) {
        Thread {
            val connected = runCatching {
                authRepository.checkHealth()
            }.getOrDefault(false)
            Handler(Looper.getMainLooper()).post {
                onResult(connected, if (connected) null else com.lorranex.android.R.string.server_unavailable)
            }
        }.start()
    }

    /**
     * The name is trimmed, and a blank name becomes "Vask". The avatar URI is kept only if its
     * file exists. The snapshot is saved synchronously on the calling thread.
     */
    fun updateProfile(displayName: String, avatarLocalUri: String?) {
        val cleanName = displayName.trim()
        profile.value = profile.value.copy(
            displayName = cleanName.ifBlank { "Vask" },
            avatarLocalUri = existingUri(avatarLocalUri),
        )
        save()
    }

    /**
     * The profile is always updated locally first. Without a token it stops there and reports an
     * expired session. Otherwise the server update and avatar upload run on a worker thread, and
     * the server's answer is merged back on the main thread.
     */
    fun syncProfileRemote(
        displayName: String,
        avatarLocalUri: String?,
        onResult: (Int?) -> Unit,
    ) {
        val token = sessionToken()
        if (token == null) {
            updateProfile(displayName, avatarLocalUri)
            onResult(com.lorranex.android.R.string.session_expired)
            return
        }
        updateProfile(displayName, avatarLocalUri)
        Thread {
            var resultError: Int? = null
            try {
                val user = authRepository.updateProfile(token, displayName)
                val resolvedUser = uploadAvatarIfPresent(token, user, avatarLocalUri)
                mainHandler.post {
                    // id, displayName and role fall back to the current values when the server
                    // leaves them out. The avatar URI stays local, preferring the new file when it
                    // still exists.
                    profile.value = profile.value.copy(
                        id = resolvedUser.optString("id", profile.value.id),
                        displayName = resolvedUser.optString("displayName", profile.value.displayName),
                        handle = resolvedUser.optNullableString("handle"),
                        vaskId = resolvedUser.optNullableString("vaskId"),
                        role = resolvedUser.optString("role", profile.value.role),
                        avatarUrl = resolvedUser.optNullableString("avatarUrl"),
                        avatarLocalUri = existingUri(avatarLocalUri) ?: profile.value.avatarLocalUri,
                    )
                    save()
                }
            } catch (exception: VaskHttpException) {
                lastApiError = "http_${exception.statusCode}"
                resultError = com.lorranex.android.R.string.server_unavailable
            } catch (exception: Throwable) {
                resultError = com.lorranex.android.R.string.server_unavailable
            }
            // Posted after the profile merge on the same handler, so the callback runs only once
            // the merged profile is in state.
            mainHandler.post {
                onResult(resultError)
            }
        }.start()
    }

    fun addContact(displayName: String) {
        contactController.addContact(displayName)
    }

    fun loadContactsRemote(force: Boolean = false) {
        contactController.loadContactsRemote(force)
    }

    fun addContactRemote(lookup: String, onResult: (Int?) -> Unit) {
        contactController.addContactRemote(lookup, onResult)
    }

    fun contact(id: String): VaskContact? = contactController.contact(id)

    /**
     * The key format "messageId:language" is shared with cacheMessageTranslation.
     */
    fun cachedMessageTranslation(messageId: String, language: String): String? {
        return messageTranslationCache["$messageId:$language"]
    }

    /**
     * Each cached translation starts an asynchronous snapshot write.
     */
    fun cacheMessageTranslation(messageId: String, language: String, text: String) {
        messageTranslationCache["$messageId:$language"] = text
        saveAsync()
    }

    fun contactForUserId(userId: String): VaskContact? = contactController.contactForUserId(userId)

    fun chat(id: String): VaskChat? = chatController.chat(id)

    fun vault(id: String): VaskVault? = vaultController.vault(id)

    fun chatForContact(contactId: String): VaskChat? = chatController.chatForContact(contactId)

    fun startChat(contactId: String): VaskChat? = chatController.startChat(contactId)

    fun loadChatsRemote(force: Boolean = false) {
        chatController.loadChatsRemote(force)
    }

    /**
     * Deletes the chat and also every message whose chatId matches.
     */
    fun deleteChat(chatId: String) {
        chatController.deleteChat(chatId)
        messages.removeAll { it.chatId == chatId }
    }

    /**
     * The chat is removed locally only after the server delete succeeds. Both steps sit in one
     * runCatching, so a failure in either is reported as failed_to_delete_chat.
     */
    fun deleteChatRemote(chatId: String, onResult: (Int?) -> Unit = {}) {
        val token = sessionToken() ?: run {
            onResult(com.lorranex.android.R.string.session_expired)
            return
        }
        Thread {
            val ok = runCatching { backendClient.deleteChat(token, chatId); deleteChat(chatId) }
                .isSuccess
            mainHandler.post { onResult(if (ok) null else com.lorranex.android.R.string.failed_to_delete_chat) }
        }.start()
    }

    fun loadVaultsRemote(force: Boolean = false) {
        vaultController.loadVaultsRemote(force)
    }

    fun createVaultRemote(title: String, onResult: (VaskVault?, Int?) -> Unit) {
        vaultController.createVaultRemote(title, onResult)
    }

    fun vaultItemsFor(vaultId: String): List<VaskVaultItem> = vaultController.vaultItemsFor(vaultId)

    fun loadVaultItemsRemote(vaultId: String, force: Boolean = false) {
        vaultController.loadVaultItemsRemote(vaultId, force)
    }

    fun createVaultTextItemRemote(vaultId: String, text: String, onResult: (Int?) -> Unit) {
        vaultController.createVaultTextItemRemote(vaultId, text, onResult)
    }

    fun pinVaultItemRemote(
        vaultId: String,
        itemId: String,
        pinned: Boolean,
        onResult: (Int?) -> Unit = {},
    ) {
        vaultController.pinVaultItemRemote(vaultId, itemId, pinned, onResult)
    }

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

    /**
     * Group ids go to the group controller with their own loading flag, which its callback clears.
     * For other chats, the first load after a global sync point is known also starts one bulk sync
     * of every chat for this process.
     */
    fun loadMessagesRemote(chatId: String, force: Boolean = false) {
        if (isGroupChat(chatId)) {
            groupMessagesLoading.value = true
            groupChatController.loadMessagesRemote(chatId) { groupMessagesLoading.value = false }
            return
        }
        // Once a global sync point is known, bulk-sync all chats a single time.
        if (lastGlobalSyncAt != null && !bulkSyncTriggered) {
            bulkSyncTriggered = true
            syncAllMessages()
        }
        messageController.loadMessagesRemote(chatId, force)
    }

    fun markMessagesRead(chatId: String) = messageController.markMessagesRead(chatId)

    fun getMessages(): List<VaskMessage> = messages.toList()

    fun loadCallsRemote(force: Boolean = false) = callController.loadCallsRemote(force)

    /**
     * Group chats are ignored here. For a one-to-one chat the local message is added and the
     * snapshot saved synchronously.
     */
    fun sendText(text: String, chatId: String) {
        if (isGroupChat(chatId)) return
        messageController.sendLocalText(text, chatId)
        save()
    }

    fun devicePrivateKeyExists(): Boolean =
        cryptoService.privateKeyExists()

    fun devicePublicKeyFingerprint(): String? =
        cryptoService.publicKeyFingerprintIfPresent()

    /**
     * Forgets the registered device id, so the next ensureRegisteredDeviceKey registers the new
     * public key as a fresh device.
     */
    fun regenerateDeviceEncryptionKey() {
        cryptoService.regenerateDeviceKeyPair()
        currentDeviceId.value = null
        preferences.edit().remove("currentDeviceId").apply()
    }

    /**
     * A missing session calls back at once on the caller's thread. The registration result is
     * posted to the main thread, and any failure maps to server_unavailable.
     */
    fun registerCurrentDevicePublicKey(onResult: (Boolean, Int?) -> Unit) {
        val token = sessionToken() ?: return onResult(false, R.string.session_expired)
        Thread {
            runCatching { ensureRegisteredDeviceKey(token) }
                .onFailure {
                    mainHandler.post { onResult(false, R.string.server_unavailable) }
                    return@Thread
                }
            mainHandler.post { onResult(true, null) }
        }.start()
    }

    /**
     * loadOrCreateDeviceKeyPair creates a key pair if none exists. The callback gets true or false
     * for whether the server's public identity key matches the local one, or null when the request
     * fails.
     */
    fun checkCurrentDevicePublicKeyRegistration(onResult: (Boolean?, Int?) -> Unit) {
        val token = sessionToken() ?: return onResult(false, R.string.session_expired)
        Thread {
            var serverMatches: Boolean? = null
            runCatching {
                val localKey = cryptoService.loadOrCreateDeviceKeyPair().publicIdentityKey
                val device = authRepository.fetchCurrentDevice(token)
                serverMatches = device.optNullableString("publicIdentityKey") == localKey
            }.onFailure {
                mainHandler.post { onResult(null, R.string.server_unavailable) }
                return@Thread
            }
            mainHandler.post { onResult(serverMatches, null) }
        }.start()
    }

    /**
     * Reports screen sharing from the diagnostics snapshot of whichever call the controller
     * selects for diagnostics.
     */
    fun callScreenSharingActive(): Boolean =
        callController.webRTCSnapshotForDiagnostics(
            callController.selectedCallForDiagnostics()
        ).screenSharing

    /**
     * Returns an empty string for group chats and sends nothing. Otherwise it returns the message
     * controller's result.
     */
    fun sendLocalText(text: String, chatId: String, replyToMessageId: String? = null): String {
        if (isGroupChat(chatId)) return ""
        return messageController.sendLocalText(text, chatId, replyToMessageId)
    }

    fun retryFailedMessage(message: VaskMessage) = messageController.retryMessage(message)

    /**
     * A missing session reports at once. Any failure from the backend is reported as
     * failed_to_send_message.
     */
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

    /**
     * Group chats ignore localMsgId and pass only the error on to onResult.
     */
    fun sendTextRemote(text: String, chatId: String, replyToMessageId: String? = null, localMsgId: String? = null, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            groupChatController.sendMessage(chatId, text, replyToMessageId) { _, error -> onResult(error) }
            return
        }
        messageController.sendTextRemote(text, chatId, replyToMessageId, localMsgId, onResult)
    }

    fun editMessage(messageId: String, chatId: String, newText: String, onResult: (Int?) -> Unit) =
        messageController.editMessageRemote(messageId, chatId, newText, onResult)

    /**
     * Group and one-to-one chats use separate controllers. Group callbacks drop their first
     * argument.
     */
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
                val acquisition = backendClient.acquireKnigavuheAudio(token, chatId, messageId, sourceId, acquisitionId, format)
                val audio = acquisition.getJSONObject("audio")
                val fileUrl = audio.getString("url")
                // Missing title or artist fields fall back to fixed default strings.
                val title = audio.optString("title", "Аудиокнига")
                val author = audio.optString("artist", "").ifBlank { "Книга в Ухе" }
                val cacheDir = context.cacheDir
                File(cacheDir, "audiobooks").mkdirs()
                val safeName = title.replace("/", "_").replace(":", "_")
                
                // Store multi-part URLs if available
                val parts = audio.optJSONArray("parts")
                // Only a parts array with two or more entries replaces the single file URL, so one
                // part or none stores just the main URL.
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
                    onResult("${download.path}|${download.title}|${download.artist}", null)
                }
            }.onFailure {
                mainHandler.post { onResult(null, R.string.failed_to_download_attachment) }
            }
        }.start()
    }

    fun startScreenShare(resultCode: Int, data: Intent?, onResult: (Int?) -> Unit = {}) {
        // A null result Intent returns early, and onResult is not called.
        callController.startScreenShare(resultCode, data ?: return, onResult)
    }

    // Resolves "audiobook://<id>/<index>" to a cached local file, downloading it on first use.
    fun resolveAudiobookPart(uri: String, onResult: (String?, Int?) -> Unit) {
        Thread {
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
                val file = java.io.File(dir, "%03d.mp3".format(part))
                // The download goes to a temporary file that is renamed to the final name only
                // once complete, so an existing file is always a whole download.
                if (!file.exists()) {
                    // Connect times out after 30 seconds and read after 60. The stream is copied
                    // in 64 KiB chunks into the ".part" file.
                    val tmp = java.io.File(dir, file.name + ".part")
                    (URL(urls[part]).openConnection() as HttpURLConnection).run {
                        connectTimeout = 30000
                        readTimeout = 60000
                        setRequestProperty("User-Agent", "Vask/1.0")
                        inputStream.use { input ->
                            java.io.FileOutputStream(tmp).use { out -> input.copyTo(out, 64 * 1024) }
                        }
                    }
                    check(tmp.renameTo(file)) { "Rename failed" }
                }
                file.absolutePath
            }.getOrNull()
            mainHandler.post {
                if (path != null) onResult(path, null) else onResult(null, R.string.failed_to_download_attachment)
            }
        }.start()
    }

    /**
     * A missing session reports at once. Any failure of the POST is reported as
     * failed_to_send_message.
     */
    fun submitWellnessAnswer(key: String, value: String, onResult: (Int?) -> Unit) {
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
     * Pinning goes to the message controller for every chat id; nothing here routes groups
     * separately.
     */
    fun setPinMessage(messageId: String, chatId: String, pinned: Boolean, onResult: (Int?) -> Unit) {
        messageController.setPinMessageRemote(messageId, chatId, pinned, onResult)
    }

    /**
     * A missing file sets localErrorRes and sends nothing. For a group, the audio is uploaded and
     * the upload result is ignored. For a one-to-one chat, a local audio message pointing at the
     * file is appended.
     */
    fun sendAudio(path: String, duration: Long, chatId: String) {
        val file = java.io.File(path)
        if (!file.exists()) {
            localErrorRes.value = R.string.error_audio_missing
            return
        }
        if (isGroupChat(chatId)) {
            val uri = Uri.fromFile(java.io.File(path))
            groupChatController.uploadGroupAttachment(
                groupId = chatId,
                uri = uri,
                displayName = java.io.File(path).name,
                contentType = "audio/mp4",
                durationSeconds = duration.toInt()
            ) { _, _ -> }
            return
        }
        appendMessage(
            VaskMessage(
                chatId = chatId,
                kind = VaskMessageKind.Audio,
                audioLocalUri = Uri.fromFile(java.io.File(path)).toString(),
                duration = duration
            )
        )
    }

    /** Accepts a ringing call from the same contact instead of starting a new one. */
    fun startVoiceCall(contactId: String, mediaType: String = "audio", onResult: (Int?) -> Unit) {
        val incoming = callController.incomingCall.value
        val peerUserId = contacts.find { it.id == contactId }?.targetUserId
        // Example: contact c1 targets user u1 and a Ringing incoming call comes from u1, so it is
        // accepted, not dialed again. Any other status, caller or unknown contact starts a new
        // outgoing call.
        if (incoming?.status == VaskVoiceCallStatus.Ringing && peerUserId != null && incoming.callerUserId == peerUserId) {
            callController.acceptIncomingCall(onResult)
        } else {
            callController.startVoiceCall(contactId, mediaType, onResult)
        }
    }

    fun acceptIncomingCall(onResult: (Int?) -> Unit = {}) {
        callController.acceptIncomingCall(onResult)
    }

    /**
     * The diagnostics flags are marked before the call controller accepts, so they are recorded
     * even if accepting fails.
     */
    fun acceptIncomingCallFromNotification(callId: String, onResult: (Int?) -> Unit = {}) {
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

    /**
     * Records that a decline arrived and whether it carried a call id, then declines that call.
     */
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

    fun requestOpenChatFromNotification(chatId: String) {
        pendingNotificationChatId.value = chatId
    }

    fun requestOpenGroupCallFromNotification(groupId: String) {
        pendingNotificationGroupCallId.value = groupId
    }

    /**
     * Adds the id only if it is not already listed, so the list holds each call id once.
     */
    fun markAdhocRoom(callId: String) {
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

    /**
     * Returns whether a request to open calls was pending, and resets it to false.
     */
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
    fun stopScreenShare() = callController.stopScreenShare()

    fun startPushToTranslate(callId: String) = callController.translatorController.startPushToTranslate(callId)

    fun stopPushToTranslate(callId: String) = callController.translatorController.stopPushToTranslate(callId)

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

    /**
     * A null or blank token reports "Not authenticated" at once. createdAt drops the literal
     * string "null". On success the shared voiceProfileStatus is updated before the callback runs.
     */
    fun checkVoiceProfile(onResult: (VoiceProfileStatus?, String?) -> Unit) {
        val token = sessionToken()
        if (token.isNullOrBlank()) { onResult(null, "Not authenticated"); return }
        Thread {
            try {
                val resp = callRepository.checkVoiceProfile(token)
                val status = VoiceProfileStatus(
                    registered = resp.optBoolean("registered", false),
                    createdAt = resp.optString("createdAt", null).takeIf { it != "null" },
                )
                mainHandler.post { voiceProfileStatus.value = status; onResult(status, null) }
            } catch (e: Exception) {
                mainHandler.post { onResult(null, e.message ?: "Unknown error") }
            }
        }.start()
    }

    /**
     * Here a missing "registered" field counts as true, the opposite default from
     * checkVoiceProfile.
     */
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

    /**
     * After a successful delete the status becomes not registered with no creation time.
     */
    fun deleteVoiceProfile(onResult: (Boolean, String?) -> Unit) {
        val token = sessionToken()
        if (token.isNullOrBlank()) { onResult(false, "Not authenticated"); return }
        Thread {
            try {
                callRepository.deleteVoiceProfile(token)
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

    fun hasRemoteVideo(): Boolean = callController.hasRemoteVideo()

    fun remoteScreenShareSignaled(): Boolean = callController.remoteScreenShareActive.value

    /**
     * A blank value is sent as "auto". Failures are only logged, and without a session nothing is
     * sent.
     */
    fun saveNodePreference(value: String) {
        val token = currentSessionToken() ?: return
        val nodeValue = value.ifBlank { "auto" }
        Thread {
            runCatching {
                backendClient.saveNodePreference(token, nodeValue)
            }.onFailure { e ->
                android.util.Log.w("VaskStore", "saveNodePreference failed: ${e.message}")
            }
        }.start()
    }

    /**
     * A missing session reports at once. Any failure of the POST is reported as
     * failed_to_download_attachment.
     */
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
        Thread {
            val res = runCatching {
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
            }
            mainHandler.post {
                onResult(if (res.isFailure) R.string.failed_to_download_attachment else null)
            }
        }.start()
    }

    /**
     * Group chats upload through the group controller, and the caption is passed to both paths.
     */
    fun uploadAttachment(
        uri: Uri,
        displayName: String,
        contentType: String,
        chatId: String,
        caption: String? = null,
        onResult: (Int?) -> Unit,
    ) {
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

    /**
     * The group path sends the duration as whole seconds through toInt().
     */
    fun uploadAudioAttachment(file: File, duration: Long, chatId: String, onResult: (Int?) -> Unit) {
        if (isGroupChat(chatId)) {
            groupChatController.uploadGroupAttachment(
                chatId, Uri.fromFile(file), file.name, "audio/mp4", duration.toInt(),
            ) { _, err -> onResult(err) }
        } else {
            attachmentController.uploadAudioAttachment(file, duration, chatId, onResult)
        }
    }

    /**
     * A group message without an attachment id fails at once. After a successful group download,
     * the first group message with the same attachment id is replaced with a copy holding the
     * local URI, then the callback runs.
     */
    fun downloadAttachment(message: VaskMessage, onResult: (Uri?, Int?) -> Unit) {
        if (isGroupChat(message.chatId)) {
            val attachmentId = message.attachmentId ?: return onResult(null, R.string.failed_to_download_attachment)
            groupChatController.downloadGroupAttachment(
                message.chatId, attachmentId, message.attachmentFileName ?: "attachment",
            ) { uri, err ->
                // Store the local URI in the matching group message
                if (uri != null) {
                    val msg = groupChatController.messages(message.chatId).firstOrNull { it.attachmentId == attachmentId }
                    if (msg != null) {
                        groupChatController.replaceMessage(msg.copy(attachmentLocalUri = uri.toString()))
                    }
                }
                onResult(uri, err)
            }
        } else {
            attachmentController.downloadAttachment(message, onResult)
        }
    }

    /**
     * Always goes through the attachment controller, whatever kind of chat it is.
     */
    fun downloadAttachmentById(
        chatId: String,
        attachmentId: String,
        fileName: String,
        onResult: (Uri?, Int?) -> Unit,
    ) {
        attachmentController.downloadAttachmentById(attachmentId, fileName, chatId, onResult)
    }

    /**
     * Prepares the player synchronously, so this blocks the calling thread. Milliseconds are
     * divided down with at least 1: 400 ms gives 1 and 2500 ms gives 2. The player is released on
     * success and on failure, and any error yields null.
     */
    fun audioDurationSeconds(file: File): Long? {
        if (!file.exists()) return null
        val player = MediaPlayer()
        return runCatching {
            player.setDataSource(file.absolutePath)
            player.prepare()
            (player.duration / 1000L).coerceAtLeast(1L)
        }.also { runCatching { player.release() } }.getOrNull()
    }

    /**
     * Artist and album are written as JSON null when absent. The write is asynchronous and its
     * error callback does nothing.
     */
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
        libraryCache.writeTextAsync(arr.toString(), mainHandler) {}
    }

    /** Restores the library track list from the local cache file; empty if it cannot be parsed. */
    private fun loadLibraryCache() {
        if (!libraryCache.exists()) {
            return
        }
        // Entries that are not objects are skipped. Missing durations default to 0 and hasCover to
        // false.
        runCatching {
            val array = JSONArray(libraryCache.readText())
            val items = mutableListOf<VaskLibraryTrackDto>()
            for (i in 0 until array.length()) {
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
            // Unparseable cache content empties the list, not leaving stale tracks.
            libraryTracks = emptyList()
        }
    }

    /** Loads the shared audio library; optionally imports chat audio first if not imported yet. */
    fun refreshLibrary(
        importFirst: Boolean,
        onDone: (() -> Unit)? = null,
    ) {
        // An empty list is filled from the cache first, so the UI has something to show while the
        // network call runs.
        if (libraryTracks.isEmpty()) {
            loadLibraryCache()
        }
        val token = sessionToken()
        if (token == null) {
            libraryErrorRes = R.string.session_expired
            onDone?.invoke()
            return
        }
        libraryLoading = true
        Thread {
            // The import runs at most once per process. libraryImported is set even when the
            // import throws, so it is not tried again.
            if (importFirst && !libraryImported) {
                runCatching { attachmentRepository.importLibraryFromChats(token) }
                mainHandler.post { libraryImported = true }
            }
            // A failed listing keeps the current list and cache and reports an error.
            val result = runCatching { attachmentRepository.listLibraryTracks(token) }
            // On success the new list replaces the old one and is cached. On failure the current
            // list and cache stay and an error is set. Either way the loading flag is cleared and
            // onDone runs.
            mainHandler.post {
                result.onSuccess {
                    libraryTracks = it
                    libraryErrorRes = null
                    saveLibraryCache()
                }.onFailure {
                    libraryErrorRes = R.string.server_unavailable
                }
                libraryLoading = false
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
            val errorRes = runCatching {
                // A null status means success. 413 maps to attachment_too_large, 415 to
                // attachment_type_unsupported, and any other status or exception to
                // failed_to_upload_attachment.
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
        // Unlike the other library calls, a missing session reports failed_to_download_attachment,
        // not session_expired.
        val token = sessionToken()
        if (token == null) {
            onResult(null, R.string.failed_to_download_attachment)
            return
        }
        Thread {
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
            // An exception counts as false. Only a confirmed delete removes the track from the
            // list, deletes its local file and rewrites the cache.
            val ok = runCatching { attachmentRepository.deleteLibraryTrack(token, trackId) }
                .getOrElse { false }
            mainHandler.post {
                if (ok) {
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

    /**
     * A cached cover is decoded synchronously on the caller's thread. Otherwise it is downloaded
     * on a worker thread, and a missing session or failed download gives null.
     */
    fun loadLibraryCover(trackId: String, onResult: (Bitmap?) -> Unit) {
        val cached = attachmentRepository.libraryCoverFile(trackId)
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
                onResult(file?.let { BitmapFactory.decodeFile(it.absolutePath) })
            }
        }.start()
    }

    /**
     * Each call returns a new UUID-named .m4a path in audioDir; the file itself is not created.
     */
    fun newAudioFile(): File {
        audioDir.mkdirs()
        return File(audioDir, "${UUID.randomUUID()}.m4a")
    }

    /**
     * False for a null URI or one that toFilePath cannot turn into a path.
     */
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

    /**
     * Updates the timestamp in place at the chat's index, so the list keeps its order. An unknown
     * id is ignored.
     */
    internal fun updateChatTimestamp(chatId: String, updatedAt: String) {
        val index = chats.indexOfFirst { it.id == chatId }
        if (index >= 0) {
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

    /**
     * Reads the secure store on every call instead of caching, so a newly stored token is seen at
     * once.
     */
    internal fun sessionToken(): String? = VaskSecureTokenStore.read(context, preferences)

    internal fun currentSessionToken(): String? = sessionToken()

    /** Registers the device key; on a 400 response the key pair is regenerated and registration retried once. */
    internal fun ensureRegisteredDeviceKey(token: String): String {
        val devicePublicKey = cryptoService.loadOrCreateDeviceKeyPair()
        // On success the returned device id is stored in both state and preferences. A blank id
        // throws, not storing an empty one.
        try {
            val registeredDeviceId = authRepository.registerDeviceKey(token, devicePublicKey)
                .optString("id")
                .takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("Vask device registration did not return a device id")
            currentDeviceId.value = registeredDeviceId
            preferences.edit().putString("currentDeviceId", registeredDeviceId).apply()
            return registeredDeviceId
        } catch (error: VaskHttpException) {
            // Only HTTP 400 leads to a new key pair and one more registration; any other status is
            // rethrown. A second failure propagates to the caller.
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

    /**
     * Thin pass-through that lets controllers and bots reach the backend client with an optional
     * base URL override.
     */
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
        // The user is returned unchanged when there is no avatar URI, no file path can be derived,
        // or the file is gone.
        val avatarPath = avatarLocalUri?.toFilePath() ?: return user
        val avatarFile = File(avatarPath)
        if (!avatarFile.exists()) return user
        val uploadedUser = uploadProfileAvatar(token, avatarFile)
        val uploadedAvatarUrl = uploadedUser.optString("avatarUrl")
        // The attachment id is the last path segment of the avatar URL: ".../attachments/abc"
        // gives "abc". A URL with no '/' yields itself and is treated as no id, so nothing is
        // mirrored.
        val uploadedAttachmentId = uploadedAvatarUrl.substringAfterLast('/')
            .takeIf { it.isNotBlank() && it != uploadedAvatarUrl }
        if (uploadedAttachmentId != null && avatarFile.exists()) {
            mirrorAttachmentToPeer(uploadedAttachmentId, avatarFile.readBytes())
        }
        return uploadedUser
    }

    /**
     * An unknown stored name falls back to System, and readThemeStyle likewise falls back to
     * VaskBlue.
     */
    private fun readAppearanceMode(): VaskAppearanceMode {
        val stored = preferences.getString("appearanceMode", "System")
        return VaskAppearanceMode.entries.firstOrNull { it.name == stored }
            ?: VaskAppearanceMode.System
    }

    private fun readThemeStyle(): VaskThemeStyle {
        val saved = preferences.getString("themeStyle", VaskThemeStyle.VaskBlue.name)
        return VaskThemeStyle.entries.firstOrNull { it.name == saved } ?: VaskThemeStyle.VaskBlue
    }

    private fun readBackendEnvironmentMode(): VaskBackendEnvironmentMode {
        // A missing key becomes "", which valueOf rejects, so both missing and unknown names give
        // Production.
        return runCatching { VaskBackendEnvironmentMode.valueOf(preferences.getString("backendEnvironmentMode", null) ?: "") }
            .getOrDefault(VaskBackendEnvironmentMode.Production)
    }

    /** The Custom environment's URL, when that environment is chosen and a URL is set. */
    private fun customBackendBaseUrl(): String? =
        customBackendApiBaseUrl.value.takeIf { backendEnvironmentMode.value == VaskBackendEnvironmentMode.Custom && it.isNotBlank() }

    private fun deriveWsBaseUrl(apiBaseUrl: String): String {
        val trimmed = apiBaseUrl.trim().trimEnd('/')
        return when {
            trimmed.startsWith("https://") -> "wss://${trimmed.removePrefix("https://")}"
            trimmed.startsWith("http://") -> "ws://${trimmed.removePrefix("http://")}"
            else -> trimmed
        }
    }

    /**
     * Restores the controllers in turn from the snapshot, then the sync cursors, group data and
     * translations. A snapshot marked activated but with no session token clears the controllers
     * and stops before the last-load times are seeded.
     */
    private fun load() {
        if (!localPersistence.exists()) return
        runCatching {
            val root = JSONObject(localPersistence.readText())
            activationComplete.value = root.optBoolean("activationComplete", false)
            inviteCode.value = root.optNullableString("inviteCode")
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
            localErrorRes.value = R.string.error_data_reset
        }
    }

    /**
     * Builds and writes the whole snapshot synchronously on the calling thread. Any failure, in
     * serializing or in writing, sets error_save_failed.
     */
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
            .put("chatServerTimes", messageController.collectSyncState().first.mapStringsToJsonObject())
            .put("chatHasMore", messageController.collectSyncState().second.mapBooleansToJsonObject())
            .put("chatOldestIds", messageController.collectSyncState().third.mapNullableStringsToJsonObject())
            .put("messageTranslations", messageTranslationCache.mapStringsToJsonObject())
            .put(
                "playlists",
                JSONArray().apply { playlists.value.forEach { put(it.toJson()) } },
            )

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
        // The lists are copied with toList() before iterating. The sync state is captured once, so
        // the three cursor maps come from the same moment.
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
            .put("groupMessages", groupChatController.saveSnapshot())
            .put("groups", JSONArray().apply { groupChatController.groups.toList().forEach { put(it.toCacheJson()) } })
            .put("lastGlobalSyncAt", lastGlobalSyncAt.orEmpty())
            .put("chatServerTimes", syncState.first.mapStringsToJsonObject())
            .put("chatHasMore", syncState.second.mapBooleansToJsonObject())
            .put("chatOldestIds", syncState.third.mapNullableStringsToJsonObject())
            .put("messageTranslations", messageTranslationCache.mapStringsToJsonObject())
            .put(
                "playlists",
                JSONArray().apply { playlists.value.toList().forEach { put(it.toJson()) } },
            )
        root.toString()
        }.getOrElse {
            localErrorRes.value = R.string.error_save_failed
            return
        }
        // The write happens off the caller's thread. Its error callback sets error_save_failed,
        // presumably on the main thread since the handler is passed in.
        localPersistence.writeTextAsync(payload, mainHandler) {
            localErrorRes.value = R.string.error_save_failed
        }
    }

    // Drops a persisted avatar reference if its file no longer exists.
    private fun VaskProfile.sanitizeAvatar(): VaskProfile =
        copy(avatarLocalUri = existingUri(avatarLocalUri))

    /**
     * Returns the URI only when it maps to a file path and that file exists; otherwise null.
     */
    private fun existingUri(uri: String?): String? {
        uri ?: return null
        val path = uri.toFilePath() ?: return null
        return uri.takeIf { File(path).exists() }
    }

    /**
     * Carries one audiobook result from the worker thread to the callback, which joins it as
     * "path|title|artist".
     */
    private data class AudioBookDownload(
        val path: String,
        val title: String,
        val artist: String,
    )

    /**
     * State of the user's voice profile, shared through voiceProfileStatus. createdAt is null when
     * the server gives none.
     */
    data class VoiceProfileStatus(
        val registered: Boolean,
        val createdAt: String?,
    )
}
