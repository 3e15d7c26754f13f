/*
 * Runs 1:1 media calls between two installs on VaskBackendStandIn: alice is the app's store, and
 * bob is a SecondInstall with its own controller, WebRTC service and realtime socket. setUp grants
 * the microphone, activates alice, registers bob with her invite and waits until both sockets are
 * connected. Each test makes a call with aliceCallsBob, or with bob calling, has bob accept it and
 * waits until both ends count as connected. It then checks one behaviour: hangup, a peer dropping
 * offline, the in-call controls, screen share, answering on the full-screen call screen or the
 * translator. tearDown clears both controllers before the sockets and the backend go down.
 */
package com.lorranex.android.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.ReprocessFormatsMap
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Range
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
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
import com.lorranex.android.data.VaskProfile
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.toVoiceCallOrNull
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskRealtimeClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn
import stubs.webrtc.ShadowAudioTrack

/**
 * 1:1 calls with media between two installs through the backend stand-in and the WebRTC stand-in:
 * Alice is the app's store, Bob a second install with its own call controller, WebRTC service and
 * realtime socket. The offer and answer travel as call signals; both ends reach connected, in either
 * direction, an incoming call answered on the full-screen call screen too. In-call controls (with the
 * camera switch of a video call, whose capture runs on Robolectric's Camera2), screen share, the
 * in-call translator and a peer dropping offline ride on it.
 */
@RunWith(RobolectricTestRunner::class)
class VaskCallMediaTest {
    /**
     * createEmptyComposeRule attaches to whatever activity is started, here the Robolectric-built
     * IncomingCallActivity, and lets that test pause the clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var store: VaskLocalDataStore
    private lateinit var bob: SecondInstall

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        // The microphone is granted before any call, so both ends can create the audio tracks that
        // the tests check.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        bob = SecondInstall(context, baseUrl, invite, "bob")
        // Ringing, offer, answer and mute all travel over realtime, so both sockets must be up
        // before a test starts.
        waitUntil { store.realtimeClient.isConnected && bob.realtime.isConnected }
    }

    @After
    fun tearDown() {
        // Calls are cleared on both ends before alice's socket and the backend stop, so no call is
        // left running against a stopped server.
        store.callController.clear()
        bob.close()
        store.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    private fun aliceCallsBob(mediaType: String = "audio"): String {
        // alice adds bob by handle, and the contact is then found by bob's user id as his account
        // reported it.
        assertNull(await { done -> store.addContactRemote("bob", done) })
        val contact = store.contacts.first { it.targetUserId == bob.userId }
        assertNull(await { done -> store.startVoiceCall(contact.id, mediaType, done) })
        // The id comes from alice's active call, and the wait ends once bob's controller shows the
        // same call as incoming.
        val callId = store.activeCall.value!!.id
        waitUntil { bob.controller.incomingCall.value?.id == callId }
        return callId
    }

    /**
     * The peer connection and ICE must both report connected; either one alone does not count.
     */
    private fun connected(service: VaskAndroidWebRTCCallService) =
        service.peerConnectionState == "connected" && service.iceConnectionState == "connected"

    @Test
    fun anAnsweredAudioCallConnectsBothEndsAndHangsUpOnBoth() {
        // The Routing screen set to Russia, kept through the sync with a server that holds no choice; the call relays in ru.
        VaskABTestMode.setCurrent(context, VaskABTestMode.FORCE_RU)
        // The wait ends when the backend's account holds ru or when the mode has changed, so a
        // lost choice fails at the assert instead of running out the timeout.
        store.syncNodePreferenceFromServer(context)
        // backend.lock is held while reading accounts, because the backend's own threads change
        // them.
        waitUntil { synchronized(backend.lock) { backend.accounts.values.any { it.nodePreference == "ru" } } || VaskABTestMode.current(context) != VaskABTestMode.FORCE_RU }
        assertEquals(VaskABTestMode.FORCE_RU, VaskABTestMode.current(context))
        val callId = aliceCallsBob()
        assertNull(await { done -> bob.controller.acceptIncomingCall(done) })

        val alice = store.callController.webRTCCallService
        // Each end applies the other's description separately, so both must be waited on.
        waitUntil { connected(alice) && connected(bob.webRTC) }
        assertEquals(R.string.active, store.callStatusRes.value)
        assertTrue(alice.remoteAudioTrackReceived && bob.webRTC.remoteAudioTrackReceived)
        // Relay-only ICE as the server's configuration asks: the candidate is on its TURN host.
        assertEquals("relay", alice.selectedCandidateType)
        // One applied answer means there was a single offer and answer, with no renegotiation in
        // an audio call.
        assertEquals(1, alice.appliedRemoteAnswerCount)
        val offer = bob.webRTC.peerConnection!!.remoteDescription.description
        // bob's remote description is alice's offer, which holds one audio section and no video.
        assertEquals(SdpMediaAnalysis(mediaSections = 1, audioSections = 1, videoSections = 0), analyzeSdpMediaSections(offer))

        // Bob hangs up himself: the call ends on both ends, and his answered call is no missed call.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications are allowed first, so the final check for no missed-call notification can
        // fail if one were posted.
        bob.controller.endActiveCall {}
        // lastRealtimeCallEvent shows that bob's own controller got the ended event back from the
        // server.
        waitUntil { store.activeCall.value == null && bob.controller.lastRealtimeCallEvent == "call.ended" }
        assertEquals(R.string.call_ended, store.callStatusRes.value)
        assertNull(alice.peerConnection)
        assertEquals(VaskVoiceCallStatus.Ended, store.calls.first { it.id == callId }.status)
        // Only the category is checked: the answered call that ended posted no notification in
        // CATEGORY_MISSED_CALL.
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.none { it.category == Notification.CATEGORY_MISSED_CALL })
    }

    @Test
    fun aCallFailsWhenThePeerDropsOffline() {
        aliceCallsBob()
        assertNull(await { done -> bob.controller.acceptIncomingCall(done) })
        waitUntil { connected(store.callController.webRTCCallService) }
        var concluded: String? = null
        // The callback is set before the disconnect so the conclusion is not missed.
        store.callController.onCallConcluded = { _, reason -> concluded = reason }

        // Closing bob's socket takes him offline, and alice's call then ends as failed with reason
        // remote_failed.
        bob.realtime.disconnect()
        waitUntil { store.activeCall.value == null }
        assertEquals(R.string.call_failed, store.callStatusRes.value)
        assertEquals("remote_failed", concluded)
        assertNull(store.callController.webRTCCallService.peerConnection)
    }

    /** A camera of the phone facing [facing], as Camera2 describes it: 640x480 output at 15 to 30 fps. */
    private fun camera(facing: Int): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val format = 0x22 // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, what a SurfaceTexture takes
        // StreamConfigurationMap has no public constructor, so it is built by reflection with one
        // 640x480 output and a minimum frame duration of 33,333,333 ns. That is about 1/30 s, the
        // top of the 15 to 30 fps range, and the stall durations are empty.
        val outputs = ReflectionHelpers.callConstructor(
            StreamConfigurationMap::class.java,
            ClassParameter.from(Array<StreamConfiguration>::class.java, arrayOf(StreamConfiguration(format, 640, 480, false))),
            ClassParameter.from(Array<StreamConfigurationDuration>::class.java, arrayOf(StreamConfigurationDuration(format, 640, 480, 33_333_333L))),
            ClassParameter.from(Array<StreamConfigurationDuration>::class.java, arrayOf<StreamConfigurationDuration>()),
            // No depth, dynamic depth, HEIC or JPEG/R outputs.
            *(1..4).flatMap { listOf<ClassParameter<*>>(
                ClassParameter.from(Array<StreamConfiguration>::class.java, null),
                ClassParameter.from(Array<StreamConfigurationDuration>::class.java, null),
                ClassParameter.from(Array<StreamConfigurationDuration>::class.java, null),
            ) }.toTypedArray(),
            ClassParameter.from(Array<HighSpeedVideoConfiguration>::class.java, null),
            ClassParameter.from(ReprocessFormatsMap::class.java, null),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false),
        )
        // The keys are written through the shadow: LENS_FACING takes the argument, the stream map
        // is the one just built, and the rest describe a full-level camera with continuous-video
        // autofocus and no stabilisation modes.
        Shadow.extract<ShadowCameraCharacteristics>(it).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf())
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs)
        }
    }

    @Test
    fun inCallControlsActOnTheMediaAndReachTheFarEnd() {
        // A phone with a back and a front camera; Alice calls with video.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        // Camera ids 0 and 1 are registered before the call starts, so the video capture can
        // choose between them.
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT))
        aliceCallsBob("video")
        assertNull(await { done -> bob.controller.acceptIncomingCall(done) })
        val alice = store.callController.webRTCCallService
        waitUntil { connected(alice) && connected(bob.webRTC) }

        // Her front camera's capture goes to Bob; the switch control turns to the back camera.
        waitUntil { bob.webRTC.remoteVideoTrackReceived && alice.localVideoTrack != null }
        // A video call starts on the front camera, and switchCallCamera moves the capture to the
        // back one.
        assertEquals("front", alice.selectedCamera)
        store.switchCallCamera()
        waitUntil { alice.selectedCamera == "back" }
        // lastError stays null when the switch worked.
        assertNull(alice.lastError)

        // Muting disables alice's local audio track and signals the state, which bob's controller
        // shows as remoteMuted; unmuting reverses both.
        store.callController.setCallMuted(true)
        assertFalse(alice.localAudioTrack!!.enabled())
        waitUntil { bob.controller.remoteMuted.value }
        store.callController.setCallMuted(false)
        assertTrue(alice.localAudioTrack!!.enabled())
        waitUntil { !bob.controller.remoteMuted.value }

        store.callController.setCallSpeakerEnabled(true)
        // The speaker setting is read back from AudioManager, which Robolectric's shadow keeps.
        assertTrue(context.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)

        // Bob asks Alice to share her screen: she is asked, by his name.
        bob.controller.requestPeerScreenShare(bob.controller.activeCall.value!!)
        // The pending request holds the requester's name, which is bob's handle here.
        waitUntil { store.callController.pendingScreenShareRequest.value != null }
        assertEquals("bob", store.callController.pendingScreenShareRequest.value)

        // The translator's playback ducks the far end's audio and restores it.
        val remoteTrack = alice.peerConnection!!.receivers.first().track() as org.webrtc.AudioTrack
        // The first receiver carries the far end's audio, and ducking it drops its volume to 0, as
        // ShadowAudioTrack records.
        alice.duckRemoteAudio()
        assertEquals(0.0, ShadowAudioTrack.volumeOf(remoteTrack), 0.0)
    }

    @Test
    fun aScreenShareRenegotiatesVideoToTheFarEndAndStops() {
        aliceCallsBob()
        assertNull(await { done -> bob.controller.acceptIncomingCall(done) })
        val alice = store.callController.webRTCCallService
        waitUntil { connected(alice) && connected(bob.webRTC) }

        // -1 marks the callback as not yet called, because null is the success result.
        var result: Int? = -1
        // startScreenShare takes the result code and data of the capture consent; an empty Intent
        // is enough here.
        store.callController.startScreenShare(android.app.Activity.RESULT_OK, Intent()) { result = it }
        // The system starts the media-projection service the share waits for.
        val app = shadowOf(context as android.app.Application)
        var started: Intent? = null
        // Started services are drained from the shadow's queue until the share's foreground
        // service shows up; the others are dropped.
        waitUntil {
            started = generateSequence { app.nextStartedService }.firstOrNull { it.component?.className == VaskScreenShareForegroundService::class.java.name }
            started != null
        }
        // Robolectric does not run started services, so the service is built and its start command
        // run by hand, which lets the waiting share go on.
        Robolectric.buildService(VaskScreenShareForegroundService::class.java, started).create().startCommand(0, 1)
        waitUntil { result != -1 }
        // A null result means the share started without an error.
        assertNull(result)

        // The share's offer adds a video section; Bob answers it and receives the screen.
        waitUntil { bob.controller.remoteScreenShareActive.value && bob.webRTC.remoteVideoTrackReceived }
        // A second applied answer shows the renegotiation finished, and the connection stayed
        // connected through it.
        waitUntil { alice.appliedRemoteAnswerCount == 2 && connected(alice) }
        // The renegotiated offer, now bob's remote description, holds exactly one video section.
        assertEquals(1, analyzeSdpMediaSections(bob.webRTC.peerConnection!!.remoteDescription.description).videoSections)

        store.callController.stopScreenShare()
        // Stopping clears the remote share flag at bob and alice's screenSharing flag.
        waitUntil { !bob.controller.remoteScreenShareActive.value }
        assertFalse(alice.screenSharing)
    }

    @Test
    fun anIncomingCallIsAnsweredOnTheFullScreenCallScreenAndConnects() {
        // Here bob calls alice, the reverse of the other tests.
        val callId = bob.call("alice")
        waitUntil { store.incomingCall.value?.id == callId }
        // The incoming call notification's full-screen intent, as a locked phone opens it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, IncomingCallActivity::class.java))
        // The activity is registered with the package manager first so the intent resolves, and
        // the extra names the call by its id.
        val open = Intent(context, IncomingCallActivity::class.java)
            .setAction("com.lorranex.android.action.OPEN_CALL")
            .putExtra("vask.extra.CALL_ID", callId)
        // The call screen animates without end once answered: its clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        // setup runs create, start and resume, so the activity's Compose content is live for the
        // rule.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, open).setup()
        // The screen reopens the realtime socket, as the app does.
        waitUntil { store.realtimeClient.isConnected }
        // The Accept control is found by its content description.
        compose.onNodeWithContentDescription("Accept").performClick()

        waitUntil { connected(store.callController.webRTCCallService) && connected(bob.webRTC) }
        assertEquals(callId, store.activeCall.value?.id)
        assertNull(store.incomingCall.value)

        bob.controller.endActiveCall {}
        waitUntil { store.activeCall.value == null }
        // The paused clock is stepped 500 ms so the screen can close, and the activity then
        // reports finishing.
        compose.mainClock.advanceTimeBy(500)
        assertTrue(screen.get().isFinishing)
        // The activity is taken through pause, stop and destroy so that it does not outlive the
        // test.
        screen.pause().stop().destroy()
    }

    @Test
    fun theTranslatorTurnsOnForBothPartiesAndOff() {
        aliceCallsBob()
        assertNull(await { done -> bob.controller.acceptIncomingCall(done) })
        val callId = store.activeCall.value!!.id
        // The translator is used on an active call, so the test waits for Active first.
        waitUntil { store.activeCall.value?.status == VaskVoiceCallStatus.Active }
        val translator = store.callController.translatorController

        var done = false
        // fetchProviders loads providers and languages from the server, and the default provider
        // must offer ru.
        translator.fetchProviders { done = true }
        waitUntil { done }
        assertEquals("openai", translator.defaultProvider.value)
        assertTrue(translator.providerLanguages.value.getValue("openai").any { it.first == "ru" })

        // "pending" marks the callback as not yet called, because null is the success result.
        var error: String? = "pending"
        translator.requestTranslator(callId, "openai", "en", "ru") { error = it }
        waitUntil { error != "pending" }
        assertNull(error)
        // Both ends reach Active, and bob's controller learns the provider from translator events.
        waitUntil { translator.translatorState.value == TranslatorState.Active && bob.controller.translatorController.translatorState.value == TranslatorState.Active }
        assertEquals("openai", bob.controller.translatorController.translatorProvider.value)

        // Push-to-translate with nothing said: the utterance fails as no speech.
        translator.startPushToTranslate(callId, "en", "ru")
        translator.stopPushToTranslate(callId)
        // Stopping at once records no speech, so the utterance ends with this error.
        waitUntil { translator.translatorError.value == "No speech detected" }

        error = "pending"
        translator.stopTranslator(callId) { error = it }
        waitUntil { error != "pending" }
        // Stopping turns both ends Off, bob's through the translator events too.
        waitUntil { translator.translatorState.value == TranslatorState.Off && bob.controller.translatorController.translatorState.value == TranslatorState.Off }
    }

    /**
     * Bob on a second install: the app's own call parts, joined as the store joins them, with the
     * realtime events of calls routed to his controller.
     */
    private class SecondInstall(context: Context, baseUrl: String, invite: String, handle: String) {
        /**
         * One main-looper handler is shared by bob's socket and controller, so all of his events
         * run on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val client = VaskBackendClient({ baseUrl }, {}, { _, _ -> })
        private val auth = VaskAuthRepository(client) { baseUrl }
        private val crypto = AndroidVaskCryptoService(context.getSharedPreferences("second-install-$handle", Context.MODE_PRIVATE))
        private val account = auth.createAccount(auth.validateInvite(invite), handle, PASSWORD, handle, crypto.loadOrCreateDeviceKeyPair())
        private val token = account.sessionToken!!
        /**
         * bob's user id is read from the account JSON, and alice's contact is matched by it.
         */
        val userId: String = account.user!!.getString("id")
        private val calls = VaskCallRepository(client)
        val webRTC = VaskAndroidWebRTCCallService(context)
        /**
         * The socket URL swaps http for ws in the base URL and adds /ws; every message received
         * goes to route.
         */
        val realtime: VaskRealtimeClient = VaskRealtimeClient(handler, { true }, { route(it) }, {}, { null },
            { baseUrl.replace("http", "ws") + "/ws" }, { token })
        /**
         * The controller uses bob's token and a fixed profile built from his id and handle, and it
         * sends signals through his socket.
         */
        val controller = VaskCallController(
            context, handler, { token }, { VaskProfile(id = userId, displayName = handle, handle = handle) }, calls, webRTC,
            VaskForegroundCallAudioService(context), { realtime.isConnected }, { realtime.send(it) }, {},
        )

        init {
            // The repository gets the socket before it connects.
            calls.realtimeProvider = { realtime }
            realtime.connect()
        }

        fun call(lookup: String): String =
            calls.startCall(token, VaskContactRepository(client).addContact(token, lookup)!!.id, "audio")!!.id

        private fun route(text: String) {
            // Types are checked in order: the five lifecycle events carry a call,
            // call.translator.* goes to the translator, and any other call.* is a signal; all
            // other types are dropped.
            val event = JSONObject(text)
            val type = event.optString("eventType")
            val payload = event.optJSONObject("payload")
            when {
                type in setOf("call.incoming", "call.accepted", "call.declined", "call.ended", "call.failed") ->
                    payload?.optJSONObject("call")?.toVoiceCallOrNull()?.let { call -> handler.post { controller.handleRealtimeCall(type, call) } }
                type.startsWith("call.translator.") -> handler.post { controller.translatorController.handleTranslatorEvent(type, payload) }
                // This branch must stay last, because startsWith("call.") also matches the
                // lifecycle and translator events.
                type.startsWith("call.") -> handler.post { controller.handleRealtimeCallSignal(type, payload) }
            }
        }

        fun close() {
            // The controller is cleared before the socket disconnects.
            controller.clear()
            realtime.disconnect()
        }
    }
}
