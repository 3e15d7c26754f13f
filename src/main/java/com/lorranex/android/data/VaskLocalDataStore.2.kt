package com.lorranex.android.data

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskRealtimeClient
import com.lorranex.android.network.VaskRefreshCoordinator
import com.lorranex.android.network.VaskTunnelManager
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskThemeStyle
import com.lorranex.android.vault.VaskVaultController
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so instances are created only from inside this class. It holds every
 * repository, controller and piece of UI state, so most of the app's data flows through one
 * object.
 */
class VaskLocalDataStore private constructor(private val context: Context) {
    private var lastApiError: String? = null
    private var lastApiPath: String? = null
    private var lastApiStatusCode: Int? = null
    private var visibleActivityCount = 0

    /**
     * The JSON data file and the avatar and audio directories all live under the app's private
     * files directory. They are removed along with the app's data.
     */
    private val dataFile = File(context.filesDir, "vask-local-data.json")
    private val localPersistence = VaskLocalPersistence(dataFile)
    private val avatarDir = File(context.filesDir, "avatars")
    private val audioDir = File(context.filesDir, "audio")

    private val preferences = context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
    private val mainHandler = Handler(context.mainLooper)
    private val webRTCCallService = VaskAndroidWebRTCCallService(context)
    private val callAudioService = VaskForegroundCallAudioService(context)
    private val cryptoService = AndroidVaskCryptoService(preferences)
    private val avatarCache = VaskAvatarCache(
        context,
        avatarDir,
        VaskLocalDataStoreAvatarCacheClosure(this),
    )
    internal val tunnelManager = VaskTunnelManager(context)
    /**
     * The path and status callbacks record the most recent API call, its status code and its error
     * message. Each call overwrites the previous values, so only the latest failure is kept. The
     * proxy lambda reads socksProxy on every call, so a proxy change applies to the next request
     * without rebuilding the client.
     */
    private val backendClient = VaskBackendClient(
        VaskLocalDataStoreBackendClientClosure(this),
        { path -> lastApiPath = path },
        { code, message -> lastApiStatusCode = code; lastApiError = message },
        { socksProxy },
    )
    private val authRepository = VaskAuthRepository(backendClient, VaskLocalDataStoreAuthRepositoryClosure(this))
    private val contactRepository = VaskContactRepository(backendClient)
    private val chatRepository = VaskChatRepository(backendClient)
    private val messageRepository = VaskMessageRepository(backendClient)
    private val callRepository = VaskCallRepository(backendClient)
    private val groupRepository = VaskGroupChatRepository(backendClient)
    private val invitationRepository = VaskInvitationRepository(backendClient)
    private val vpnKeysRepository = VaskVpnKeysRepository(backendClient)
    private val vaultRepository = VaskVaultRepository(backendClient)
    private val attachmentRepository = VaskAttachmentRepository(
        context,
        VaskLocalDataStoreAttachmentRepositoryClosure(this),
        VaskLocalDataStoreAttachmentRepositoryClosure2(this),
        audioDir,
    )
    /**
     * The four lambdas are stored rather than called here. The refresh coordinator decides when
     * contacts, chats, vaults and calls are reloaded.
     */
    private val refreshCoordinator = VaskRefreshCoordinator(
        VaskLocalDataStoreRefreshCoordinatorClosure(this),
        { loadContactsRemote() },
        { loadChatsRemote() },
        { loadVaultsRemote() },
        { loadCallsRemote() },
    )

    /**
     * The token lambda reads sessionTokenAvailable only when the realtime client asks for it. At
     * this point the field is still unassigned, so an earlier call would fail.
     */
    internal val realtimeClient = VaskRealtimeClient(
        mainHandler,
        { sessionTokenAvailable.value },
        VaskLocalDataStoreRealtimeClientClosure2(this),
        {
            // After a reconnect, catch up on call state that may have been missed.
            loadCallsRemote(true)
            // Runs only after a realtime reconnect, so calls are reloaded first and the active
            // call is then checked against the server before queued messages are resent.
            callController.verifyActiveCallWithServer()
            // Resend messages still waiting in the outgoing queue.
            messageController.retryPending()
        },
        { socksProxy },
    )

    private val diagnosticsReporter = VaskDiagnosticsReporter()

    /**
     * Counts started activities so the app-level foreground transition is seen only when the count
     * goes from 0 to 1. Switching between two of the app's own activities does not trigger a
     * reconnect, because the next activity starts before the previous one stops.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            // The increment in onActivityStarted must stay paired with the decrement in
            // onActivityStopped. A missed stop would keep the count above zero, and later
            // foreground transitions would no longer reconnect.
            visibleActivityCount++
            if (visibleActivityCount == 1) {
                Log.d("VaskRealtime", "App came to foreground — reconnectIfNeeded")
                // Reconnects the socket first, then re-probes the tunnel, whenever the app returns
                // to the foreground.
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

    private val profile: MutableState<VaskProfile>
    private val callMinimized: MutableState<Boolean>
    private val playlists: MutableState<List<VaskPlaylist>>
    private val peerTypingState: SnapshotStateMap<String, String>
    private val peerTypingExpiry: MutableMap<String, Runnable>
    private val botDraftState: SnapshotStateMap<String, String>
    private val linkPreviews: SnapshotStateMap<String, VaskLinkPreview>
    private val appearanceMode: MutableState<VaskAppearanceMode>
    private val themeStyle: MutableState<VaskThemeStyle>
    private val checklistToggleOverrides: SnapshotStateMap<String, Boolean>
    private val reactionToggleOverrides: SnapshotStateMap<String, String>
    private val localErrorRes: MutableState<Int?>
    private val activationComplete: MutableState<Boolean>
    private val inviteCode: MutableState<String?>
    private val messageTranslationCache: MutableMap<String, String>
    private val currentDeviceId: MutableState<String?>
    private val wallpaperVersion: MutableState<Int>
    private val sessionTokenAvailable: MutableState<Boolean>
    private val pendingNotificationChatId: MutableState<String?>
    private val pendingNotificationGroupCallId: MutableState<String?>
    private val pendingNotificationOpenCalls: MutableState<Boolean>
    private val groupMessagesLoading: MutableState<Boolean>
    val messagesLoading: State<Boolean>
    private val contactController: VaskContactController
    private val chatController: VaskChatController
    private val groupChatController: VaskGroupChatController
    private val groupCallController: VaskGroupCallController
    private val messageController: VaskMessageController
    private val attachmentController: VaskAttachmentController
    private val vaultController: VaskVaultController
    private val callController: VaskCallController
    private val backendEnvironmentMode: MutableState<VaskBackendEnvironmentMode>
    private val customBackendApiBaseUrl: MutableState<String>
    private val openLinksInPrivateBrowser: MutableState<Boolean>
    private val translatorEnabled: MutableState<Boolean>
    private val translatorProviderPref: MutableState<String>
    private val translatorOutputLanguage: MutableState<String>
    private val translatorVoiceClone: MutableState<Boolean>
    private val standaloneTheirLanguage: MutableState<String>
    private val standaloneProvider: MutableState<String>
    private val standaloneMyLanguage: MutableState<String>
    private var currentDiagnosticsRoute: String

    /**
     * Registration uses the application context. If the context does not resolve to an
     * Application, foreground tracking is silently skipped.
     */
    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // Evaluate the tunnel on app start and re-probe it whenever the network changes.
        tunnelManager.startupEvaluate("https://api.backend.example")
        // Evaluates the tunnel once at construction, then registers a callback so every network
        // change triggers a new probe against the same host.
        tunnelManager.registerNetworkCallback("https://api.backend.example")

        // Every state holder is assigned before any controller is built. The controllers capture
        // lambdas and closures that read this state, so moving a controller above these lines
        // would let it see unassigned fields.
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
        currentDeviceId = mutableStateOf(preferences.getString("currentDeviceId", null))
        wallpaperVersion = mutableStateOf(0)
        // A failure while reading the secure token store counts as "no session token" instead of
        // failing construction.
        sessionTokenAvailable = mutableStateOf(runCatching { VaskSecureTokenStore.read(context, preferences) != null }.getOrDefault(false))
        pendingNotificationChatId = mutableStateOf(null)
        pendingNotificationGroupCallId = mutableStateOf(null)
        pendingNotificationOpenCalls = mutableStateOf(false)
        groupMessagesLoading = mutableStateOf(false)
        // The derived state reads messageController, which is assigned further down this init
        // block. That is fine only because derivedStateOf evaluates lazily on first read, after
        // the constructor has finished. Reading messagesLoading inside the constructor would touch
        // an unassigned field.
        messagesLoading = derivedStateOf {
            messageController.messagesLoading.value || groupMessagesLoading.value
        }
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
            groupCallMemberChanged = VaskLocalDataStoreMessageControllerClosure10(this),
            groupCallStarted = VaskLocalDataStoreMessageControllerClosure11(this),
            groupCallJoined = VaskLocalDataStoreMessageControllerClosure12(this),
            groupCallEnded = VaskLocalDataStoreMessageControllerClosure13(this),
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
        backendEnvironmentMode = mutableStateOf(readBackendEnvironmentMode())
        // A missing URL becomes an empty string, so readers never see null.
        customBackendApiBaseUrl = mutableStateOf(preferences.getString("customBackendApiBaseUrl", "").orEmpty())
        openLinksInPrivateBrowser = mutableStateOf(preferences.getBoolean("openLinksInPrivateBrowser", true))
        // Translator settings persisted in preferences.
        translatorEnabled = mutableStateOf(preferences.getBoolean("translator_enabled", false))
        // The "?: " fallbacks handle a stored null, which getString can return even when a default
        // is given. They keep every setting non-null.
        translatorProviderPref = mutableStateOf(preferences.getString("translator_provider", "") ?: "")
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
        // Creates the avatar and audio directories before load() runs, so any files written while
        // loading have a place to go. mkdirs is a no-op when the directories already exist.
        avatarDir.mkdirs()
        audioDir.mkdirs()

        // Assigns the call hooks before load(), so any call event raised while loading reaches
        // these handlers.
        callController.onCallConcluded = VaskLocalDataStoreClosure(this)
        callController.onCallStarted = VaskLocalDataStoreClosure2(this)
        // load() runs last, after every controller and state holder has been assigned.
        load()
    }

    /**
     * These properties are initialized after the first init block. They are not yet assigned while
     * load() runs, so code reached from load() must not depend on them.
     */
    private val autoReportedCallIds = ArrayDeque<String>()
    private val autoReportTimestampsMs = ArrayDeque<Long>()

    private val audiobookParts = ConcurrentHashMap<String, List<String>>()
    private val adhocRoomIds = mutableStateListOf<String>()
    private val roomAvatarLocalUris = mutableStateMapOf<String, String>()
    private val roomAvatarAttempts: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    private val roomNavigationCancel: MutableState<String?> = mutableStateOf(null)
    private val voiceProfileStatus: MutableState<VoiceProfileStatus?> = mutableStateOf(null)
    private val libraryCacheFile = File(context.filesDir, "vask-library-cache.json")
    private val libraryCache = VaskLocalPersistence(libraryCacheFile)
    var libraryTracks: List<VaskLibraryTrack> by mutableStateOf(emptyList())
    var libraryLoading: Boolean by mutableStateOf(false)
    var libraryErrorRes: Int? by mutableStateOf(null)
    var libraryImported: Boolean by mutableStateOf(false)

    init {
        // Passes a lambda instead of the client itself, so the repository gets the current
        // realtimeClient each time it asks.
        callRepository.setRealtimeProvider { realtimeClient }
    }
}
