package com.lorranex.android.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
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
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

/**
 * Process-wide singleton holding every repository, controller and piece of UI state. Most fields
 * are lateinit, so reading one before it has been assigned throws
 * UninitializedPropertyAccessException.
 */
class VaskLocalDataStore private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * Double-checked locking: the first read of the volatile instance skips the lock once it
         * is set, and the second read inside synchronized stops two racing threads from each
         * building a store.
         */
        fun getInstance(context: Context): VaskLocalDataStore =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to the
                // Activity or Service that first asked for it.
                instance ?: VaskLocalDataStore(context.applicationContext).also {
                    // Assigned inside the lock, so every later call returns this same object.
                    instance = it
                }
            }


        /**
         * Returns null until getInstance has run once and never creates the store, so callers with
         * no Context must handle the null.
         */
        fun peekInstance(): VaskLocalDataStore? = instance
    }

    /** Set once the first full global sync of this process has fired. */
    private var bulkSyncTriggered = false

    /** Guards against overlapping global syncs. */
    @Volatile
    private var globalSyncInFlight = false

    /**
     * The last API error, its path and its status code are separate plain fields, so any code that
     * writes them should set all three together.
     */
    private var lastApiError: String? = null
    private var lastApiPath: String? = null
    private var lastApiStatusCode: Int? = null

    /** Timestamp of the last global sync. */
    @Volatile
    private var lastGlobalSyncAt: String? = null

    /**
     * Plain counter with no volatile or locking, so it stays consistent only while it is changed
     * on a single thread.
     */
    private var visibleActivityCount = 0
    private lateinit var context: Context
    private lateinit var dataFile: File
    private lateinit var localPersistence: VaskLocalPersistence
    private lateinit var avatarDir: File
    private lateinit var audioDir: File
    private lateinit var preferences: SharedPreferences

    private lateinit var mainHandler: Handler
    private lateinit var webRTCCallService: VaskAndroidWebRTCCallService
    private lateinit var callAudioService: VaskForegroundCallAudioService

    private lateinit var cryptoService: AndroidVaskCryptoService
    private lateinit var avatarCache: VaskAvatarCache

    private lateinit var tunnelManager: VaskTunnelManager
    private lateinit var backendClient: VaskBackendClient
    private lateinit var authRepository: VaskAuthRepository
    private lateinit var contactRepository: VaskContactRepository
    private lateinit var chatRepository: VaskChatRepository
    private lateinit var messageRepository: VaskMessageRepository
    private lateinit var callRepository: VaskCallRepository
    private lateinit var groupRepository: VaskGroupChatRepository
    private lateinit var invitationRepository: VaskInvitationRepository
    private lateinit var vpnKeysRepository: VaskVpnKeysRepository
    private lateinit var vaultRepository: VaskVaultRepository
    private lateinit var attachmentRepository: VaskAttachmentRepository
    private lateinit var refreshCoordinator: VaskRefreshCoordinator

    private lateinit var realtimeClient: VaskRealtimeClient
    private lateinit var diagnosticsReporter: VaskDiagnosticsReporter
    private lateinit var activityLifecycleCallbacks:
        Application.ActivityLifecycleCallbacks

    /**
     * MutableState fields are read by Compose, so writing a new value recomposes whatever reads
     * it.
     */
    private lateinit var profile: MutableState<VaskProfile>

    private lateinit var callMinimized: MutableState<Boolean?>
    private lateinit var playlists: MutableState<List<VaskPlaylist>?>

    /** Typing indicator label per chat id, with its pending expiry callbacks. */
    private val peerTypingState = androidx.compose.runtime.mutableStateMapOf<String, String>()
    /**
     * A plain HashMap with no locking, so it is safe only when used from one thread, such as
     * through mainHandler.
     */
    private val peerTypingExpiry: MutableMap<String, Runnable> = HashMap()

    /**
     * Snapshot state map, so Compose readers see each change to a draft.
     */
    private val botDraftState = androidx.compose.runtime.mutableStateMapOf<String, String>()

    /** Link previews keyed by URL. */
    private val linkPreviews = androidx.compose.runtime.mutableStateMapOf<String, VaskLinkPreview>()

    private lateinit var appearanceMode: MutableState<VaskAppearanceMode?>
    private lateinit var themeStyle: MutableState<VaskThemeStyle?>

    /** Optimistic checklist toggle overrides. */
    private val checklistToggleOverrides = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()

    /** Optimistic reaction toggle overrides. */
    private val reactionToggleOverrides = androidx.compose.runtime.mutableStateMapOf<String, String>()
    /**
     * Holds an Int resource id rather than text, and null when there is no error.
     */
    private lateinit var localErrorRes: MutableState<Int?>

    private lateinit var activationComplete: MutableState<Boolean?>
    private lateinit var inviteCode: MutableState<String?>

    /** In-memory cache: messageId → translated text. */
    private val messageTranslationCache = mutableMapOf<String, String>()
    private lateinit var currentDeviceId: MutableState<String?>
    private lateinit var wallpaperVersion: MutableState<Int?>

    private lateinit var sessionTokenAvailable: MutableState<Boolean?>

    // Targets requested by a tapped notification.
    private lateinit var pendingNotificationChatId: MutableState<String?>
    private lateinit var pendingNotificationGroupCallId: MutableState<String?>
    private lateinit var pendingNotificationOpenCalls: MutableState<Boolean?>

    private lateinit var groupMessagesLoading: MutableState<Boolean?>
    /**
     * Exposed only as State, so this class cannot write it directly.
     */
    private lateinit var messagesLoading: State<Boolean?>

    internal lateinit var contactController: VaskContactController

    internal lateinit var chatController: VaskChatController

    internal lateinit var groupChatController: VaskGroupChatController

    internal lateinit var groupCallController: VaskGroupCallController

    internal lateinit var messageController: VaskMessageController

    internal lateinit var attachmentController: VaskAttachmentController

    internal lateinit var vaultController: VaskVaultController

    internal lateinit var callController: VaskCallController
    private lateinit var backendEnvironmentMode: MutableState<VaskBackendEnvironmentMode?>
    private lateinit var customBackendApiBaseUrl: MutableState<String?>
    private lateinit var openLinksInPrivateBrowser: MutableState<Boolean?>

    private lateinit var translatorEnabled: MutableState<Boolean?>

    private lateinit var translatorProviderPref: MutableState<String?>

    private lateinit var translatorOutputLanguage: MutableState<String?>

    private lateinit var translatorVoiceClone: MutableState<Boolean?>

    private lateinit var standaloneTheirLanguage: MutableState<String?>
    private lateinit var standaloneProvider: MutableState<String?>
    private lateinit var standaloneMyLanguage: MutableState<String?>

    /**
     * Plain nullable field and not Compose state, so changing it recomposes nothing.
     */
    private var currentDiagnosticsRoute: String? = null

    // Dedupe and rate limit state for automatic diagnostic reports.
    private lateinit var autoReportedCallIds: ArrayDeque<String>
    /**
     * Holds millisecond timestamps in an ArrayDeque, so the oldest entries can be dropped from the
     * front.
     */
    private lateinit var autoReportTimestampsMs: ArrayDeque<Long>
    /**
     * Concurrent map, so any thread may read or write it without extra locking.
     */
    private val audiobookParts = ConcurrentHashMap<String, List<String>>()
    /**
     * Snapshot list, so Compose redraws when room ids are added or removed.
     */
    private lateinit var adhocRoomIds: SnapshotStateList<String>

    /** Locally cached avatar URIs per room id. */
    private lateinit var roomAvatarLocalUris: SnapshotStateMap<String, String>
    /**
     * A plain set and not Compose state, so changes to it never trigger recomposition.
     */
    private lateinit var roomAvatarAttempts: MutableSet<String>

    /**
     * Nullable Compose state, where null means no cancel is pending.
     */
    private lateinit var roomNavigationCancel: MutableState<String?>

    private lateinit var voiceProfileStatus: MutableState<VoiceProfileStatus>

    private lateinit var libraryCacheFile: File
    /**
     * A second persistence instance, separate from localPersistence, backed by libraryCacheFile.
     */
    private lateinit var libraryCache: VaskLocalPersistence

    /**
     * These public properties are backed by mutableStateOf, so any assignment recomposes the
     * screens that read them.
     */
    var libraryTracks: List<VaskLibraryTrack> by mutableStateOf(emptyList())
    var libraryLoading: Boolean by mutableStateOf(false)
    var libraryErrorRes: Int? by mutableStateOf(null)
    var libraryImported: Boolean by mutableStateOf(false)
}
