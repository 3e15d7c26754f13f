package com.lorranex.android.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalStorageSummary
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.clearLocalMediaCache
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.localStorageSummary
import com.lorranex.android.data.logoutRemote
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** Jobs 45-51 (appearance, device key, storage, invites, backend environment, developer flag) through the store the settings screens use. */
@RunWith(RobolectricTestRunner::class)
class VaskSettingsJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        useBackend(context, "http://127.0.0.1:${backend.start(0, INVITE)}")
        store = VaskLocalDataStore.getInstance(context)
    }

    @After
    fun tearDown() {
        VaskABTestMode.setCurrent(context, VaskABTestMode.NONE)
        VaskLocalDataStore.getInstance(context).disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    @Test
    fun theAppearanceChoicePersistsAcrossARestart() {
        store.setAppearanceMode(VaskAppearanceMode.Dark)
        forgetStore()
        assertEquals(VaskAppearanceMode.Dark, VaskLocalDataStore.getInstance(context).appearanceMode.value)
    }

    @Test
    fun regeneratingTheDeviceKeyShowsANewFingerprint() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val before = store.devicePublicKeyFingerprint()
        assertNotNull(before)
        store.regenerateDeviceEncryptionKey()
        assertNotEquals(before, store.devicePublicKeyFingerprint())
        assertNull(store.currentDeviceId.value)
    }

    @Test
    fun storageCountsVoiceTopLevelPhotosAndOtherFilesAndClearingEmptiesThem() {
        fun file(path: String, size: Int) = java.io.File(context.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        file("audio/note.m4a", 100)
        file("audio/attachments/voice.m4a", 50)
        file("avatars/profile_avatar.jpg", 30)
        file("avatars/old/previous.jpg", 7)
        file("wallpapers/chat.jpg", 20)
        assertEquals(VaskLocalStorageSummary(photoCount = 1, photosBytes = 30, fileCount = 1, filesBytes = 20, voiceCount = 2, voiceBytes = 150),
            store.localStorageSummary())
        store.clearLocalMediaCache()
        assertEquals(VaskLocalStorageSummary(), store.localStorageSummary())
    }

    @Test
    fun anInviteIsCreatedThenRevoked() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val invites = VaskInvitationRepository(store.backendClient())
        val created = invites.createInvite(store.sessionToken()!!, 24)
        assertEquals("active", invites.listInvites(store.sessionToken()!!).single { it.id == created.id }.status)
        invites.revokeInvite(store.sessionToken()!!, created.id)
        assertEquals("revoked", invites.listInvites(store.sessionToken()!!).single { it.id == created.id }.status)
    }

    @Test
    fun theAboutScreensDeveloperSectionFollowsTheBackendsFlag() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        assertTrue(fetchDevStatus(store))
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        await { done -> store.logoutRemote { done(null) } }
        assertNull(await { done -> store.activateRemote(invite, "bob", PASSWORD, "Bob", null, done) })
        assertFalse(fetchDevStatus(store))
    }

    @Test
    fun aCustomBackendOutranksTheABPinAndTheSocketFollowsItsScheme() {
        VaskABTestMode.setCurrent(context, VaskABTestMode.FORCE_EU)
        store.setCustomBackendApiBaseUrl("https://vask.test.example")
        assertEquals("https://vask.test.example", store.backendApiBaseUrl())
        assertEquals("wss://vask.test.example", store.backendWsBaseUrl())
        store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Production)
        assertEquals(VaskABTestMode.FORCE_EU.wsBase, store.backendWsBaseUrl())
    }
}
