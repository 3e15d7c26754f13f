/*
 * Wraps at most one LiveKit room at a time and exposes its call state as Compose snapshot state
 * for the UI. join builds a room on a shared EGL context, tears down any previous room, starts
 * event observation, connects, then enables the microphone and, for video calls, the camera. Mute,
 * camera and screen-share changes are launched on the given scope against the room held when the
 * change is requested. refreshRemoteParticipants rebuilds the participant list from the room, and
 * leave disconnects, releases and resets the flags.
 */
package com.lorranex.android.call

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import livekit.org.webrtc.EglBase

/**
 * The default scope runs on the main dispatcher under a SupervisorJob, so one failing launched
 * block does not cancel the others.
 */
class VaskLiveKitService(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    private val appContext = context.applicationContext
    /** Shared EGL context for all renderers (local + remote). */
    val sharedEglBase: EglBase = EglBase.create()

    /**
     * Built fresh on every refresh; the whole list is replaced, so Compose observers see a new
     * value each time.
     */
    data class RemoteParticipantState(
        val identity: String,
        val displayName: String,
        val videoTrack: VideoTrack?,
        val isSpeaking: Boolean,
        /** True when the remote participant's audio track is muted. */
        val isMuted: Boolean = false,
    )

    private var room: Room? = null
    private var eventJob: Job? = null
    var serverUrl: String? = null; private set

    /**
     * Takes the values "disconnected", "connecting" and "connected"; the internal setter allows
     * writes from other code in the module.
     */
    var connectionState by mutableStateOf("disconnected"); internal set
    /**
     * Set by join and read only there, to decide whether the camera starts.
     */
    private var isVideoCall = false
    var remoteParticipants by mutableStateOf<List<RemoteParticipantState>>(emptyList()); private set
    var isMuted by mutableStateOf(false); private set
    var isCameraOn by mutableStateOf(false); internal set
    var isScreenSharing by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    var localIsSpeaking by mutableStateOf(false); private set

    /**
     * Any mediaType other than "video" gives an audio-only call. On failure the message is stored
     * and the exception rethrown, while the new room stays assigned until leave runs.
     */
    suspend fun join(url: String, token: String, mediaType: String) {
        isVideoCall = mediaType == "video"
        serverUrl = url
        // Initialisation runs before create on every join.
        LiveKit.init(appContext)
        // Pass a shared EglBase so all renderers use the same GL context
        val overrides = LiveKitOverrides(eglBase = sharedEglBase)
        val livekitRoom = LiveKit.create(appContext, RoomOptions(), overrides)
        // A room still held is left first, so it is disconnected before it is released.
        leave()
        room = livekitRoom
        // Observation starts only after leave, because leave cancels eventJob and would otherwise
        // stop the new collector.
        observeRoomEvents(livekitRoom)
        connectionState = "connecting"
        try {
            // Only the first 12 characters of the token reach the log.
            Log.d("VaskLiveKit", "connect start: $url token=${token.take(12)}…")
            livekitRoom.connect(url, token)
            Log.d("VaskLiveKit", "connect returned, state=${livekitRoom.state.name}")
            // connect may return while the room is still connecting; its Connected event, observed on
            // the main thread, sets "connected" then, and this thread never sets it back.
            if (livekitRoom.state == Room.State.CONNECTED) connectionState = "connected"
            val local = livekitRoom.localParticipant
            local.setMicrophoneEnabled(true)
            // Kept in step with the microphone that was just enabled, overriding any earlier mute.
            isMuted = false
            // Force the audio route to the speakerphone when it is available.
            runCatching {
                val handler = livekitRoom.audioHandler as? AudioSwitchHandler
                val speaker = handler?.availableAudioDevices
                    ?.firstOrNull { it is AudioDevice.Speakerphone }
                if (handler != null && speaker != null) {
                    handler.selectDevice(speaker)
                    Log.d("VaskLiveKit", "audio route forced to speakerphone")
                } else {
                    Log.d("VaskLiveKit", "speakerphone unavailable; keeping default route")
                }
            }
            if (isVideoCall) {
                local.setCameraEnabled(true)
                isCameraOn = true
            }
            // Fills the list with participants who were already in the room before this connect.
            refreshRemoteParticipants()
        } catch (error: Exception) {
            Log.e("VaskLiveKit", "connect failed", error)
            errorMessage = error.message ?: "LiveKit join failed"
            throw error
        }
    }

    /**
     * With no room the null-safe calls are skipped but the state is still reset; errorMessage and
     * localIsSpeaking are left as they are.
     */
    fun leave() {
        room?.disconnect()
        eventJob?.cancel()
        room?.release()
        room = null
        remoteParticipants = emptyList()
        connectionState = "disconnected"
        isMuted = false
        isCameraOn = false
        isScreenSharing = false
    }

    fun setMicrophoneMuted(muted: Boolean) {
        // The flag changes at once, even when there is no room to apply it to.
        isMuted = muted
        val livekitRoom = room ?: return
        scope.launch(block = VaskLiveKitServiceSetMicrophoneMutedClosure1x1(livekitRoom, muted))
    }

    /**
     * Toggle local camera. Always flips based on actual LiveKit track state.
     */
    fun toggleCamera() {
        val livekitRoom = room ?: return
        // Reads the SDK's camera state rather than isCameraOn, so repeated toggles follow the real
        // track.
        val target = !livekitRoom.localParticipant.isCameraEnabled()
        Log.d("VaskLiveKit", "toggleCamera: target=$target")
        scope.launch(block = VaskLiveKitServiceToggleCameraClosure(livekitRoom, target, this))
    }

    val localVideoTrack: VideoTrack?
        get() {
            if (!isCameraOn) return null
            val livekitRoom = room ?: return null
            val local = livekitRoom.localParticipant ?: return null
            // Takes the first video publication of any source, which is not filtered to the camera
            // when a screen share is also published.
            val publication = local.trackPublications.values
                .firstOrNull { it.track is VideoTrack }
            return publication?.track as? VideoTrack
        }

    val localScreenShareTrack: VideoTrack?
        get() {
            if (!isScreenSharing) return null
            val livekitRoom = room ?: return null
            val local = livekitRoom.localParticipant ?: return null
            val publication = local.trackPublications.values
                .firstOrNull { it.track is VideoTrack && it.source == Track.Source.SCREEN_SHARE }
            return publication?.track as? VideoTrack
        }

    /**
     * isScreenSharing changes only after the SDK call succeeds; any failure sets it to false, even
     * when disabling was requested.
     */
    fun setScreenShare(enabled: Boolean, mediaProjectionIntent: Intent?) {
        val livekitRoom = room ?: return
        scope.launch {
            runCatching {
                livekitRoom.localParticipant.setScreenShareEnabled(enabled, mediaProjectionIntent)
            }.onSuccess {
                isScreenSharing = enabled
                Log.d("VaskLiveKit", "screenShare: enabled=$enabled")
            }.onFailure { error ->
                Log.e("VaskLiveKit", "screenShare: failed", error)
                isScreenSharing = false
            }
            // Runs after both success and failure.
            refreshRemoteParticipants()
        }
    }

    private fun observeRoomEvents(livekitRoom: Room) {
        // Cancelling first leaves only one collector running.
        eventJob?.cancel()
        eventJob = scope.launch(block = VaskLiveKitServiceObserveRoomEventsClosure(livekitRoom, this))
    }

    internal fun refreshRemoteParticipants() {
        val livekitRoom = room ?: return
        // A screen share is preferred over other video: a participant publishing a camera and a
        // screen share shows the screen share, and one with only a camera shows the camera.
        remoteParticipants = livekitRoom.remoteParticipants.values.map { participant ->
            val videoTrack = participant.trackPublications.values
                .firstOrNull { it.track is VideoTrack && it.source == Track.Source.SCREEN_SHARE }
                ?.track as? VideoTrack
                ?: participant.trackPublications.values
                    .firstOrNull { it.track is VideoTrack }
                    ?.track as? VideoTrack
            Log.d("VaskLiveKit", "refreshRemote: id=${participant.identity} video=${videoTrack != null} tracks=${participant.trackPublications.size}")
            val audioPublication = participant.trackPublications.values.firstOrNull { it.track is AudioTrack }
            RemoteParticipantState(
                identity = participant.identity?.value.orEmpty(),
                displayName = participant.name.orEmpty().ifEmpty { participant.identity?.value.orEmpty() },
                videoTrack = videoTrack,
                isSpeaking = participant.isSpeaking,
                isMuted = audioPublication?.muted == true,
            )
        }
        // The local speaking flag is refreshed together with the remote list.
        localIsSpeaking = livekitRoom.localParticipant.isSpeaking
    }
}
