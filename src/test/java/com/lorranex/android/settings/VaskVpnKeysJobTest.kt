package com.lorranex.android.settings

import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.logoutRemote
import com.lorranex.android.network.VaskHttpException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.vpnDeviceConnects

/** Job 44: VPN key administration through the repository the VPN keys screen uses; the backend decides who is an admin. */
@RunWith(RobolectricTestRunner::class)
class VaskVpnKeysJobTest {
    private val harness = ChatJobsHarness()
    private val backend = harness.backend
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        store = harness.start().store
    }

    @After
    fun tearDown() = harness.stop()

    @Test
    fun theAdminIssuesAKeyThenExtendsUnbindsAndRevokesIt() {
        val keys = store.vpnKeysRepository
        val token = store.currentSessionToken()!!
        val code = keys.create(token, "Mum's phone", listOf("eu", "ru"), 30)
        var key = keys.list(token).single()
        assertEquals(code, key.code)
        assertEquals(listOf("eu", "ru"), key.regions)
        assertEquals(30, key.daysLeft)
        assertEquals(2, key.maxDevices)
        assertFalse(key.revoked || key.expired)

        assertTrue(backend.vpnDeviceConnects(code, "phone-1", "Pixel 8"))
        keys.extend(token, code, 5)
        key = keys.list(token).single()
        assertEquals(35, key.daysLeft)
        assertEquals(listOf("Pixel 8"), key.devices.map { it.label })

        keys.unbind(token, code, "phone-1")
        keys.revoke(token, code)
        key = keys.list(token).single()
        assertTrue(key.revoked)
        assertTrue(key.devices.isEmpty())
    }

    @Test
    fun anAccountThatIsNotAnAdminIsRefused() {
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        await { done -> store.logoutRemote { done(null) } }
        assertNull(await { done -> store.activateRemote(invite, "bob", PASSWORD, "Bob", null, done) })
        val refused = assertThrows(VaskHttpException::class.java) { store.vpnKeysRepository.list(store.currentSessionToken()!!) }
        assertEquals(403, refused.statusCode)
    }
}
