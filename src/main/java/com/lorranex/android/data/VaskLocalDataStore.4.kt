package com.lorranex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.call.VaskGroupCallController
import com.lorranex.android.chat.VaskAttachmentController
import com.lorranex.android.chat.VaskChatController
import com.lorranex.android.chat.VaskGroupChatController
import com.lorranex.android.chat.VaskMessageController
import com.lorranex.android.contacts.VaskContactController
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.network.VaskRefreshCoordinator
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskThemeStyle
import com.lorranex.android.vault.VaskVaultController
import kotlin.concurrent.thread

class VaskLocalDataStore private constructor(private val context: Context) {
    private lateinit var preferences: SharedPreferences
    private lateinit var mainHandler: Handler
    private lateinit var authRepository: VaskAuthRepository
    private lateinit var refreshCoordinator: VaskRefreshCoordinator

    /**
     * True while any local checklist or reaction toggle is still waiting for the server to confirm
     * it.
     */
    val hasPendingOverrides: Boolean
        get() = checklistToggleOverrides.isNotEmpty() || reactionToggleOverrides.isNotEmpty()

    /**
     * Pending reaction toggles are keyed by message id only, so each message holds at most one
     * local reaction for the current profile.
     */
    fun messageWithReactionOverrides(message: VaskMessage): VaskMessage {
        val override = reactionToggleOverrides[message.id] ?: return message
        val myId = profile.value.id
        // An empty stored emoji stands for "my reaction removed" and is passed on as null; a
        // missing entry means no override and returns the message unchanged.
        return message.copy(reactions = VaskReactionOps.replacing(message.reactions, myId, override.ifEmpty { null }))
    }

    lateinit var profile: MutableState<VaskProfile>
        private set
    lateinit var appearanceMode: MutableState<VaskAppearanceMode>
        private set
    lateinit var themeStyle: MutableState<VaskThemeStyle>
        private set
    val messagesErrorRes: MutableState<Int>
        get() = messageController.messagesErrorRes
    private val checklistToggleOverrides = androidx.compose.runtime.mutableStateMapOf<String, Boolean>()
    lateinit var reactionToggleOverrides: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>
        private set

    /**
     * Checklist toggles are keyed "messageId:itemId". The same message instance is returned when
     * no override changes any item, so callers can compare by identity.
     */
    fun messageWithChecklistOverrides(message: VaskMessage): VaskMessage {
        if (checklistToggleOverrides.isEmpty()) return message
        val items = message.checklistItems ?: return message
        var changed = false
        val merged = items.map { item ->
            val override = checklistToggleOverride(message.id, item.id)
            // An override equal to the server state is ignored, so it counts as no change.
            if (override != null && override != item.checked) {
                changed = true
                item.copy(checked = override)
            } else {
                item
            }
        }
        return if (changed) message.copy(checklistItems = merged) else message
    }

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
    lateinit var localErrorRes: MutableState<Int>
        private set
    lateinit var activationComplete: MutableState<Boolean>
        private set
    lateinit var inviteCode: MutableState<String>
        private set
    lateinit var currentDeviceId: MutableState<String>
        private set
    lateinit var wallpaperVersion: MutableState<Int>
        private set
    lateinit var sessionTokenAvailable: MutableState<Boolean>
        private set
    lateinit var pendingNotificationChatId: MutableState<String>
        private set
    lateinit var pendingNotificationGroupCallId: MutableState<String>
        private set
    lateinit var pendingNotificationOpenCalls: MutableState<Boolean>
        private set
    lateinit var messagesLoading: State<Boolean>
        private set

    internal lateinit var contactController: VaskContactController
        private set

    /**
     * Drops contacts that resolve to the signed-in profile, so the user can't call themselves.
     */
    val callableContacts: List<VaskContact>
        get() = contacts
            .filter { isCallableContact(it) }
            .filter { it.targetUserId != profile.value.id }

    internal lateinit var chatController: VaskChatController
        private set

    internal lateinit var groupChatController: VaskGroupChatController
        private set

    internal lateinit var groupCallController: VaskGroupCallController
        private set

    internal lateinit var messageController: VaskMessageController
        private set

    internal lateinit var attachmentController: VaskAttachmentController
        private set

    internal lateinit var vaultController: VaskVaultController
        private set

    lateinit var callController: VaskCallController
        private set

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
    val contactsErrorRes: MutableState<Int>
        get() = contactController.contactsErrorRes
    val chatsErrorRes: MutableState<Int>
        get() = chatController.chatsErrorRes
    val callsErrorRes: MutableState<Int>
        get() = callController.callsErrorRes
    val vaults: SnapshotStateList<VaskVault>
        get() = vaultController.vaults
    val vaultItems: SnapshotStateList<VaskVaultItem>
        get() = vaultController.vaultItems
    val vaultsLoading: MutableState<Boolean>
        get() = vaultController.vaultsLoading
    val vaultItemsLoading: MutableState<Boolean>
        get() = vaultController.vaultItemsLoading
    val vaultsErrorRes: MutableState<Int>
        get() = vaultController.vaultsErrorRes
    val vaultItemsErrorRes: MutableState<Int>
        get() = vaultController.vaultItemsErrorRes

    /**
     * State updates first so the UI reacts at once; apply() writes preferences asynchronously.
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
     * Groups are loaded here in addition to the coordinator's core refresh.
     */
    fun refreshCoreRemote() {
        refreshCoordinator.refreshCore()
        groupChatController.loadGroupsRemote()
    }
    lateinit var backendEnvironmentMode: MutableState<VaskBackendEnvironmentMode>
        private set
    lateinit var customBackendApiBaseUrl: MutableState<String>
        private set
    lateinit var openLinksInPrivateBrowser: MutableState<Boolean>
        private set

    lateinit var translatorEnabled: MutableState<Boolean>
        private set
    lateinit var translatorProviderPref: MutableState<String>
        private set
    lateinit var translatorOutputLanguage: MutableState<String>
        private set
    lateinit var translatorVoiceClone: MutableState<Boolean>
        private set
    lateinit var standaloneTheirLanguage: MutableState<String>
        private set
    lateinit var standaloneProvider: MutableState<String>
        private set
    lateinit var standaloneMyLanguage: MutableState<String>
        private set

    /**
     * Changing backend settings reconnects realtime right away so the new endpoint takes effect
     * without a restart.
     */
    fun setBackendEnvironmentMode(mode: VaskBackendEnvironmentMode) {
        backendEnvironmentMode.value = mode
        preferences.edit().putString("backendEnvironmentMode", mode.name).apply()
        reconnectRealtime(this)
    }

    fun setNodePreference(preference: String, context: Context) {
        // Unknown preference strings fall back to NONE. The local mode is saved before the token
        // check, so it changes even when signed out; only the server copy needs a session.
        val modePreference = VaskABTestMode.entries.firstOrNull { it.rawValue == preference } ?: VaskABTestMode.NONE
        VaskABTestMode.setCurrent(context, modePreference)
        val token = sessionToken() ?: return
        // NONE maps to "auto" here, the same value syncNodePreferenceFromServer treats as "nothing
        // stored on the server".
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

    fun syncNodePreferenceFromServer(context: Context) {
        val token = sessionToken() ?: return
        thread {
            // Runs off the main thread; a failed fetch leaves the local mode untouched.
            runCatching { authRepository.fetchNodePreference(token) }
                .onSuccess { serverValue ->
                    val localMode = VaskABTestMode.current(context)
                    val localValue = if (localMode == VaskABTestMode.NONE) "auto" else localMode.rawValue

                    // "auto" on the server means no choice is stored there, so a concrete local
                    // choice is pushed up. A concrete server value that differs wins locally and
                    // the realtime connection is rebuilt on the main thread.
                    if (serverValue == "auto") {
                        if (localValue != "auto") {
                            // Failure of this upload is swallowed; the next sync will try again
                            // because the server still reports "auto".
                            runCatching { authRepository.saveNodePreference(token, localValue) }
                        }
                    } else if (serverValue != localValue) {
                        // An unknown server value falls back to NONE, which is then stored as the
                        // local mode.
                        val newMode = VaskABTestMode.entries.firstOrNull { it.rawValue == serverValue } ?: VaskABTestMode.NONE
                        VaskABTestMode.setCurrent(context, newMode)
                        mainHandler.post { reconnectRealtime(this) }
                    }
                }
        }
    }

    fun setCustomBackendApiBaseUrl(value: String) {
        // The trimmed value is both shown and saved, so stray whitespace never reaches the stored
        // base URL.
        val normalized = value.trim()
        customBackendApiBaseUrl.value = normalized
        preferences.edit().putString("customBackendApiBaseUrl", normalized).apply()
        reconnectRealtime(this)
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

    fun setTranslatorOutputLanguage(language: String) {
        translatorOutputLanguage.value = language
        preferences.edit().putString("translator_output_language", language).apply()
        // The new output language is announced to the call translator at once, in addition to
        // being saved.
        callController.translatorController.announceMyLanguage(language = language)
    }

    internal lateinit var currentDiagnosticsRoute: String
    internal var lastApiError: String? = null
    internal var lastApiPath: String? = null
    internal var lastApiStatusCode: Int? = null
    /**
     * Volatile because the sync fields are read and written from background threads.
     */
    @Volatile
    internal var lastGlobalSyncAt: String? = null
    @Volatile
    internal var globalSyncInFlight: Boolean = false
    internal lateinit var autoReportedCallIds: ArrayDeque<String>
        private set
    internal lateinit var autoReportTimestampsMs: ArrayDeque<Long>
        private set

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        /**
         * Returns null until getInstance has run once; unlike getInstance it never creates the
         * store.
         */
        fun peekInstance(): VaskLocalDataStore? = instance

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside synchronized keeps two racing callers from building two stores. The application
         * context is kept so the singleton never holds an activity.
         */
        fun getInstance(context: Context): VaskLocalDataStore = instance ?: synchronized(this) {
            instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
        }
    }
}
