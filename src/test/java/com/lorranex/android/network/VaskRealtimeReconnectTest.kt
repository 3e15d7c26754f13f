/*
 * Drops the app's realtime socket from the backend side and checks how the client recovers. The
 * test closes every session the backend holds and waits for the client and the backend both to see
 * the disconnect. bob then places a call while the app is offline. The main looper's clock is
 * advanced until the client reconnects and its store lists that call.
 */
package com.lorranex.android.network

import android.os.Looper
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.VaskBackendStandIn

/** The realtime socket comes back after the backend drops it, and the reconnect reloads what was missed. */
@RunWith(RobolectricTestRunner::class)
class VaskRealtimeReconnectTest {
    private val harness = ChatJobsHarness()

    @After
    fun tearDown() = harness.stop()

    /** The stand-in's open sockets (session id to user and socket). */
    @Suppress("UNCHECKED_CAST")
    private fun backendSockets() = VaskBackendStandIn::class.java.getDeclaredField("sockets")
        .apply { isAccessible = true }.get(harness.backend) as ConcurrentHashMap<String, Pair<String, Any>>

    @Test
    fun aDroppedSocketReconnectsAndReloadsTheCallMissedMeanwhile() {
        val store = harness.start().store
        val bob = harness.otherUser("bob")
        bob.openChatWith("alice")

        // closeSession is looked up on each socket's runtime class, because the map's value type
        // is Any.
        backendSockets().values.forEach { (_, socket) -> socket.javaClass.getMethod("closeSession").invoke(socket) }
        waitUntil { !store.realtimeClient.isConnected && backendSockets().isEmpty() }
        val missed = bob.call()!!

        // The reconnect is due after its backoff on the main looper's clock.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); store.realtimeClient.isConnected }
        // The call was placed while the socket was down, so only a reload on reconnect can bring
        // it into store.calls.
        waitUntil { store.calls.any { it.id == missed.id } }
    }
}
