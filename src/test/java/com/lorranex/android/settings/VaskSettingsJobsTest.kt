/*
 * Covers settings against a real VaskBackendStandIn on a free port. setUp installs
 * AndroidKeyStoreStandIn and HttpPatchStandIn, starts the backend, points the app at it with
 * useBackend and takes the shared store. Most tests call store methods directly; the device key
 * test launches MainActivity and navigates with VaskStart's open helper. tearDown closes any
 * launched activity, resets the A/B mode, disconnects realtime, stops the backend and forgets the
 * store, so neither the singleton nor the mode crosses into another test.
 */
package com.lorranex.android.settings

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.VaskStart.Companion.launchApp
import com.lorranex.android.VaskStart.Companion.open
import com.lorranex.android.chat.OtherInstall
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskLocalStorageSummary
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.clearLocalMediaCache
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.localStorageSummary
import com.lorranex.android.data.messagesFor
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** The settings (appearance, device key, storage, invites, backend environment) through the settings screens and the store they use. */
@RunWith(RobolectricTestRunner::class)
class VaskSettingsJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var baseUrl: String
    private lateinit var store: VaskLocalDataStore
    /**
     * Null unless a test launches the app, so tearDown closes it only then.
     */
    private var app: ActivityScenario<MainActivity>? = null

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        // useBackend is called before getInstance, so the store is built only after the backend
        // URL has been set.
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
    }

    @After
    fun tearDown() {
        app?.close()
        // Reset because aCustomBackendOutranksTheABPin sets FORCE_EU.
        VaskABTestMode.setCurrent(context, VaskABTestMode.NONE)
        VaskLocalDataStore.getInstance(context).disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    @Test
    fun theAppearanceChoicePersistsAcrossARestart() {
        store.setAppearanceMode(VaskAppearanceMode.Dark)
        // forgetStore drops the instance, so the next getInstance has to read the mode back from
        // storage.
        forgetStore()
        assertEquals(VaskAppearanceMode.Dark, VaskLocalDataStore.getInstance(context).appearanceMode.value)
    }

    /** The device key from the app's start: Settings, Security shows the key's fingerprint; a regenerated and registered key still decrypts. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theSecurityScreenRegeneratesTheDeviceKeyAndMessagesStillDecrypt() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // bob signs up with a new 24 invite created from alice's session rather than with INVITE.
        val bob = OtherInstall.signUp(context, baseUrl, VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!, "bob")
        val chatId = bob.openChatWith("alice")
        app = launchApp(context, baseUrl)
        // Continue dismisses the welcome card shown after sign-up before navigating.
        compose.onNodeWithText("Continue").performClick()
        compose.open(R.string.tab_you)
        compose.open(R.string.security)
        // The fingerprint from the store must appear as text on the Security screen.
        val before = store.devicePublicKeyFingerprint()!!
        compose.onNodeWithText(before).assertExists()

        compose.open(R.string.regenerate_device_key)
        // The button and the dialog's confirm share the regenerate_device_key text; limiting the
        // search to nodes under a dialog picks the confirm.
        compose.onNode(hasAnyAncestor(isDialog()) and hasText(context.getString(R.string.regenerate_device_key))).performClick()
        // Read right after the click, with no wait, so the new key is in place by the time the
        // click returns.
        val after = store.devicePublicKeyFingerprint()!!
        assertNotEquals(before, after)
        compose.onNodeWithText(after).assertExists()
        compose.open(R.string.register_public_key)
        compose.waitUntil(60_000) { compose.onAllNodesWithText(context.getString(R.string.registered)).fetchSemanticsNodes().isNotEmpty() }

        // Waits for realtime before bob sends, so the message arrives live and must decrypt with
        // the newly registered key.
        waitUntil { store.realtimeClient.isConnected }
        bob.send(chatId, "Still readable")
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
        assertEquals("Still readable", store.messagesFor(chatId).single().text)
    }

    @Test
    fun storageCountsVoiceTopLevelPhotosAndOtherFilesAndClearingEmptiesThem() {
        // Creates parent directories and a zero-filled file of the given size under filesDir.
        fun file(path: String, size: Int) = java.io.File(context.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        file("audio/note.m4a", 100)
        file("audio/attachments/voice.m4a", 50)
        file("avatars/profile_avatar.jpg", 30)
        file("avatars/old/previous.jpg", 7)
        file("wallpapers/chat.jpg", 20)
        // Worked: audio/note.m4a (100) and audio/attachments/voice.m4a (50) count as 2 voice files
        // of 150 bytes. Only avatars/profile_avatar.jpg (30) counts as a photo, while
        // avatars/old/previous.jpg is left out. wallpapers/chat.jpg is the 1 other file of 20
        // bytes.
        assertEquals(VaskLocalStorageSummary(photoCount = 1, photosBytes = 30, fileCount = 1, filesBytes = 20, voiceCount = 2, voiceBytes = 150),
            store.localStorageSummary())
        store.clearLocalMediaCache()
        // After clearing, the summary equals one built with all defaults.
        assertEquals(VaskLocalStorageSummary(), store.localStorageSummary())
    }

    @Test
    fun anInviteIsCreatedThenRevoked() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val invites = VaskInvitationRepository(store.backendClient())
        val created = invites.createInvite(store.sessionToken()!!, 24)
        // The invite lists as active right after creation and as revoked afterwards, under the
        // same id.
        assertEquals("active", invites.listInvites(store.sessionToken()!!).single { it.id == created.id }.status)
        invites.revokeInvite(store.sessionToken()!!, created.id)
        assertEquals("revoked", invites.listInvites(store.sessionToken()!!).single { it.id == created.id }.status)
    }

    @Test
    fun aCustomBackendOutranksTheABPinAndTheSocketFollowsItsScheme() {
        VaskABTestMode.setCurrent(context, VaskABTestMode.FORCE_EU)
        // The custom base outranks FORCE_EU, and the socket base keeps the same host with https
        // swapped for wss.
        store.setCustomBackendApiBaseUrl("https://vask.test.example")
        assertEquals("https://vask.test.example", store.backendApiBaseUrl())
        assertEquals("wss://vask.test.example", store.backendWsBaseUrl())
        // Back in Production the custom base is ignored, and the socket base falls back to
        // FORCE_EU's own wsBase.
        store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Production)
        assertEquals(VaskABTestMode.FORCE_EU.wsBase, store.backendWsBaseUrl())
    }
}
