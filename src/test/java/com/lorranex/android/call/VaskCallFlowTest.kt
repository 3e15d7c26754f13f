/*
 * Tests VaskCallController's call state machine as realtime events drive it. The app's store is
 * signed in as alice, and a Caller is signed in as bob on the same VaskBackendStandIn. setUp
 * activates alice, registers bob with an invite that alice creates, and waits for alice's socket,
 * because the call events reach her only over it. Each test rings alice from bob and then
 * declines, hangs up or fails the call. tearDown clears the controller before it closes the socket
 * and the backend.
 */
package com.lorranex.android.call

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.data.AndroidVaskCryptoService
import com.lorranex.android.data.VaskAuthRepository
import com.lorranex.android.data.VaskCallRepository
import com.lorranex.android.data.VaskContactRepository
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.activateRemote
import com.lorranex.android.network.VaskBackendClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/**
 * 1:1 calls between the store (Alice) and a second install (Bob) through the backend stand-in: the
 * call state machine as the realtime socket drives it (ringing, declined, ended into a missed call,
 * failed) and the error path of a decline the server refuses.
 */
@RunWith(RobolectricTestRunner::class)
class VaskCallFlowTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var baseUrl: String
    private lateinit var store: VaskLocalDataStore
    private lateinit var bob: Caller

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
        // await returns the value passed to done, so null means activation succeeded; the decline
        // test below gets a string resource back the same way.
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // Bob registers with an invite that alice makes using her session token.
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        bob = Caller(context, baseUrl, invite, "bob")
        // incomingCall is set from a realtime event, so the socket must be up before any test
        // rings.
        waitUntil { store.realtimeClient.isConnected }
    }

    @After
    fun tearDown() {
        // Clearing the controller first keeps the call state of one test out of the next.
        store.callController.clear()
        store.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    private fun ringAlice(): VaskVoiceCall {
        val call = bob.call("alice")
        // Ringing is confirmed by both the incoming call id and the ringing status resource.
        waitUntil { store.incomingCall.value?.id == call.id }
        assertEquals(R.string.ringing, store.callStatusRes.value)
        return call
    }

    @Test
    fun anIncomingCallRingsAndTheDeclineReachesTheCaller() {
        val call = ringAlice()
        // bob reads the call's status back from the server, so Declined proves the decline reached
        // it.
        assertNull(await { done -> store.callController.declineIncomingCall(done) })
        assertNull(store.incomingCall.value)
        assertEquals(R.string.call_declined, store.callStatusRes.value)
        assertEquals(VaskVoiceCallStatus.Declined, bob.status(call.id))
    }

    @Test
    fun aCallerHangingUpWhileRingingLeavesAMissedCallInTheHistory() {
        val call = ringAlice()
        bob.end(call.id)
        waitUntil { store.callStatusRes.value == R.string.call_ended }
        assertNull(store.incomingCall.value)
        // The Missed status lands in the history after the ended status, so it gets its own wait;
        // isMissedFor is checked against alice's profile id.
        waitUntil { store.calls.any { it.id == call.id && it.status == VaskVoiceCallStatus.Missed } }
        assertTrue(store.calls.first { it.id == call.id }.isMissedFor(store.profile.value.id))

        // Declining afterwards: the server answers 409 and the controller reports the failure.
        store.callController.incomingCall.value = call
        // The ended call is put back as incoming so that the controller tries to decline it; await
        // then returns call_failed instead of null.
        assertEquals(R.string.call_failed, await { done -> store.callController.declineIncomingCall(done) })
        assertEquals("decline.failed", store.callController.lastCallSignalingState)
    }

    @Test
    fun aFailedCallClearsTheRingingCallAndConcludesIt() {
        val call = ringAlice()
        var concluded: Pair<String, String>? = null
        // The callback records which call concluded and why.
        store.callController.onCallConcluded = { id, reason -> concluded = id to reason }
        // The failed event is handed to the controller directly rather than sent over the socket.
        store.callController.handleRealtimeCall("call.failed", call.copy(status = VaskVoiceCallStatus.Failed))
        assertNull(store.incomingCall.value)
        assertEquals(R.string.call_failed, store.callStatusRes.value)
        assertEquals(call.id to "remote_failed", concluded)
        // The failed call stays suppressed: recovery does not ring it again.
        store.callController.recoverIncomingRingingCall(listOf(call))
        assertNull(store.incomingCall.value)
    }

    /** Bob on another device, through the app's own repositories. */
    private class Caller(context: Context, baseUrl: String, invite: String, handle: String) {
        /**
         * A client of bob's own with no-op callbacks, so his requests carry only his token.
         */
        private val client = VaskBackendClient({ baseUrl }, {}, { _, _ -> })
        private val auth = VaskAuthRepository(client) { baseUrl }
        /**
         * Preferences named after the handle keep bob's device keys apart from the store's.
         */
        private val crypto = AndroidVaskCryptoService(context.getSharedPreferences("second-install-$handle", Context.MODE_PRIVATE))
        private val account = auth.createAccount(auth.validateInvite(invite), handle, PASSWORD, handle, crypto.loadOrCreateDeviceKeyPair())
        private val token = account.sessionToken!!
        private val calls = VaskCallRepository(client)

        /**
         * Adds the lookup as a contact, then starts an audio call to that contact; both results
         * must be non-null.
         */
        fun call(lookup: String): VaskVoiceCall =
            calls.startCall(token, VaskContactRepository(client).addContact(token, lookup)!!.id, "audio")!!
        fun end(id: String) { calls.endCall(token, id) }
        fun status(id: String) = calls.fetchCall(token, id)!!.status
    }
}
