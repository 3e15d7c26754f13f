package com.lorranex.android.network

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.notifications.OtherUser
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** Job 53: the realtime socket comes back after the backend drops it, and the reconnect reloads what was missed. */
@RunWith(RobolectricTestRunner::class)
class VaskRealtimeReconnectTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()

    @After
    fun tearDown() {
        VaskLocalDataStore.getInstance(context).disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    /** The stand-in's open sockets (session id to user and socket). */
    @Suppress("UNCHECKED_CAST")
    private fun backendSockets() = VaskBackendStandIn::class.java.getDeclaredField("sockets")
        .apply { isAccessible = true }.get(backend) as ConcurrentHashMap<String, Pair<String, Any>>

    @Test
    fun aDroppedSocketReconnectsAndReloadsTheCallMissedMeanwhile() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        val store = VaskLocalDataStore.getInstance(context)
        assertTrue(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) } == null)
        val bob = OtherUser(context, baseUrl, VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!, "bob")
        bob.openChatWith("alice")
        waitUntil { store.realtimeClient.isConnected }

        backendSockets().values.forEach { (_, socket) -> socket.javaClass.getMethod("closeSession").invoke(socket) }
        waitUntil { !store.realtimeClient.isConnected && backendSockets().isEmpty() }
        val missed = bob.call()!!

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { store.realtimeClient.isConnected }
        waitUntil { store.calls.any { it.id == missed.id } }
    }
}
