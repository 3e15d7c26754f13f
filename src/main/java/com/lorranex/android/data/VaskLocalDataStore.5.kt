package com.lorranex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.call.VaskCallController
import com.lorranex.android.chat.VaskChatController
import com.lorranex.android.contacts.VaskContactController
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.network.VaskNodeSelector
import com.lorranex.android.translator.StandaloneSessionRecord
import com.lorranex.android.vault.VaskVaultController
import java.util.Locale

class VaskLocalDataStore private constructor(
    private val context: Context,
) {

    private var lastApiError: String? = null
    private val preferences: SharedPreferences =
        context.getSharedPreferences("vask_local_data_store", Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backendClient = VaskBackendClient()
    private val authRepository = VaskAuthRepository(backendClient)
    private val callRepository = VaskCallRepository(backendClient)
    private val profile = mutableStateOf(
        VaskProfile(
            displayName = "Vask",
            avatarLocalUri = existingUri(preferences.getString("profile_avatar_local_uri", null)),
        ),
    )
    private val contactController = VaskContactController()
    private val chatController = VaskChatController()
    private val vaultController = VaskVaultController()
    private val callController = VaskCallController()
    private val translatorVoiceClone = mutableStateOf(preferences.getBoolean("translator_voice_clone", false))
    private val standaloneTheirLanguage = mutableStateOf(
        preferences.getString("standalone_their_language", standaloneSystemLanguageCode()) ?: "en",
    )
    private val standaloneProvider = mutableStateOf(
        preferences.getString("standalone_provider", "openai") ?: "openai",
    )
    private val standaloneMyLanguage = mutableStateOf(
        preferences.getString("standalone_my_language", "en") ?: "en",
    )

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
                    onResult(ephemeral, endpoint, if (ephemeral == null) "credential_missing" else null)
                }.onFailure { e ->
                    val msg = (e as? com.lorranex.android.network.VaskHttpException)
                        ?.let { "http_${it.statusCode}" } ?: (e.message ?: "unknown")
                    onResult(null, null, msg)
                }
            }
        }.start()
    }

    fun attachmentNodeBaseUrlForChat(chatId: String): String? {
        val chat = chat(chatId) ?: return null
        val contact = contact(chat.contactId) ?: return null
        val traceableRegion = callController.autoTurnDebugForcedRegion == "ru" ||
            contact.nodePreference == "ru"
        if (!traceableRegion) return null
        return VaskNodeSelector.productionNodes.firstOrNull { it.region == "ru" }?.apiBase
    }

    fun backendApiBaseUrl(): String {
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

    fun backendWsBaseUrl(): String {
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

    fun updateProfile(displayName: String, avatarLocalUri: String?) {
        val cleanName = displayName.trim()
        profile.value = profile.value.copy(
            displayName = cleanName.ifBlank { "Vask" },
            avatarLocalUri = existingUri(avatarLocalUri),
        )
        save()
    }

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
                    profile.value = profile.value.copy(
                        id = resolvedUser.optString("id", profile.value.id),
                        displayName = resolvedUser.optString("displayName", profile.value.displayName),
                        handle = optNullableString(resolvedUser, "handle"),
                        vaskId = optNullableString(resolvedUser, "vaskId"),
                        role = resolvedUser.optString("role", profile.value.role),
                        avatarUrl = optNullableString(resolvedUser, "avatarUrl"),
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

    private val messageTranslationCache = mutableMapOf<String, String>()

    fun cachedMessageTranslation(messageId: String, language: String): String? {
        return messageTranslationCache["$messageId:$language"]
    }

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

    fun deleteChat(chatId: String) {
        chatController.deleteChat(chatId)
        messages.removeAll { it.chatId == chatId }
    }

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

    companion object {
        @Volatile
        private var instance: VaskLocalDataStore? = null

        fun getInstance(context: Context): VaskLocalDataStore {
            return instance ?: synchronized(this) {
                instance ?: VaskLocalDataStore(context.applicationContext).also { instance = it }
            }
        }

        fun peekInstance(): VaskLocalDataStore? = instance
    }
}
