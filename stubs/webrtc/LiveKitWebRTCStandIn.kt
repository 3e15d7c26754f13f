/*
 * Stand-in for the native half of LiveKit's WebRTC build (package livekit.org.webrtc of
 * io.github.webrtc-sdk:android-prefixed), which ships for Android devices only. As in
 * WebRTCStandIn.kt, Robolectric shadows (named in src/test/resources/robolectric.properties) take
 * the place of the native methods LiveKit reaches: the factory, its audio processing, peer
 * connections, tracks, senders, receivers, transceivers and data channels. A LiveKit peer connection
 * is the same [Peer] as an org.webrtc one (plain SDP, ICE pairing by ufrag with the far end in this
 * process, such as the LiveKit server stand-in of stubs/livekit); its callbacks are handed on in
 * livekit.org.webrtc's types. A data channel opens when its peer connection connects; no data and
 * no media flow.
 */
package stubs.webrtc

import android.content.Context
import livekit.org.webrtc.AddIceObserver
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.ExternalAudioProcessingFactory
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.PeerConnection as Jingle

private val LONG = Long::class.javaPrimitiveType
private inline fun <reified T> wrap(handle: Long): T = ReflectionHelpers.callConstructor(T::class.java, ClassParameter.from(LONG, handle))
private inline fun <reified E : Enum<E>> convert(value: Enum<*>): E = enumValueOf(value.name)

/** The observer of each LiveKit peer connection, by the peer's handle, for its data channels. */
private val liveKitObservers = java.util.concurrent.ConcurrentHashMap<Long, LiveKitObserver>()

/** A data channel of a LiveKit peer connection: open while the connection is connected. */
internal class LiveKitChannel(val peer: Peer, val label: String, val id: Int) {
    @Volatile var observer: DataChannel.Observer? = null
    @Volatile var closed = false
    val state: DataChannel.State get() = when {
        closed || peer.closed -> DataChannel.State.CLOSED
        peer.connectionState == Jingle.PeerConnectionState.CONNECTED -> DataChannel.State.OPEN
        else -> DataChannel.State.CONNECTING
    }
}

/** Hands a [Peer]'s callbacks on to LiveKit's observer; the server stand-in sends no media, so no remote tracks arrive. */
private class LiveKitObserver(private val observer: PeerConnection.Observer) : Jingle.Observer {
    val channels = mutableListOf<LiveKitChannel>()
    override fun onSignalingChange(state: Jingle.SignalingState) = observer.onSignalingChange(convert(state))
    override fun onIceConnectionChange(state: Jingle.IceConnectionState) = observer.onIceConnectionChange(convert(state))
    override fun onConnectionChange(state: Jingle.PeerConnectionState) {
        observer.onConnectionChange(convert(state))
        synchronized(channels) { channels.toList() }.forEach { it.observer?.onStateChange() }
    }
    override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)
    override fun onIceGatheringChange(state: Jingle.IceGatheringState) = observer.onIceGatheringChange(convert(state))
    override fun onIceCandidate(candidate: org.webrtc.IceCandidate) = observer.onIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
    override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>) = Unit
    override fun onAddStream(stream: org.webrtc.MediaStream) = Unit
    override fun onRemoveStream(stream: org.webrtc.MediaStream) = Unit
    /**
     * Channels opened by the far end are dropped, where the library hands them to onDataChannel.
     */
    override fun onDataChannel(channel: org.webrtc.DataChannel) = Unit
    override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
}

private class LiveKitSdpObserver(private val observer: SdpObserver) : org.webrtc.SdpObserver {
    override fun onCreateSuccess(sdp: org.webrtc.SessionDescription) = observer.onCreateSuccess(sdp.toLiveKit())
    override fun onSetSuccess() = observer.onSetSuccess()
    override fun onCreateFailure(error: String?) = observer.onCreateFailure(error)
    override fun onSetFailure(error: String?) = observer.onSetFailure(error)
}

private fun org.webrtc.SessionDescription.toLiveKit() = SessionDescription(convert(type), description)
private fun SessionDescription.toJingle() = org.webrtc.SessionDescription(convert(type), description)

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowLiveKitPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long, audioEncoderFactory: Long,
            audioDecoderFactory: Long, encoderFactory: VideoEncoderFactory?, decoderFactory: VideoDecoderFactory?, audioProcessing: Long,
            fecController: Long, networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory = wrap(Heap.put(Factory()))

        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(factory: Long, config: PeerConnection.RTCConfiguration, constraints: MediaConstraints?, observer: Long, verifier: livekit.org.webrtc.SSLCertificateVerifier?): Long {
            // Only the relay flag and the host of the first turn URL are read, so
            // "turn:relay:3478?transport=udp" gives "relay". The rest of the configuration, the
            // constraints and the certificate verifier are ignored, where the library applies
            // them.
            val relayHost = if (config.iceTransportsType != PeerConnection.IceTransportsType.RELAY) null else
                config.iceServers.flatMap { it.urls }.firstOrNull { it.startsWith("turn", true) }?.substringAfter(':')?.substringBefore('?')?.substringBeforeLast(':')
            val liveKitObserver = Heap.get<LiveKitObserver>(observer)
            return Heap.put(Peer(Heap.get(factory), liveKitObserver, relayHost)).also { liveKitObservers[it] = liveKitObserver }
        }

        @JvmStatic @Implementation fun nativeCreateLocalMediaStream(factory: Long, label: String): Long = Heap.put(label)
        @JvmStatic @Implementation fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = Heap.put("audio-source")
        @JvmStatic @Implementation fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean): Long = Heap.put("video-source")
        @JvmStatic @Implementation fun nativeCreateAudioTrack(factory: Long, id: String, source: Long): Long = Heap.put(Track(id, "audio"))
        @JvmStatic @Implementation fun nativeCreateVideoTrack(factory: Long, id: String, source: Long): Long = Heap.put(Track(id, "video"))
        @JvmStatic @Implementation fun nativeFreeFactory(factory: Long) { Heap.get<Factory>(factory).signaling.shutdown(); Heap.free(factory) }
    }
}

@Implements(value = ExternalAudioProcessingFactory::class, isInAndroidSdk = false)
class ShadowLiveKitExternalAudioProcessingFactory {
    companion object {
        @JvmStatic @Implementation fun nativeGetDefaultApm(): Long = Heap.put("audio-processing")
        /**
         * Neither processing handed in here is ever called, where the library runs them on
         * captured and rendered audio.
         */
        @JvmStatic @Implementation fun nativeSetCapturePostProcessing(processing: ExternalAudioProcessingFactory.AudioProcessing?): Long = Heap.put("capture-post-processing")
        @JvmStatic @Implementation fun nativeSetRenderPreProcessing(processing: ExternalAudioProcessingFactory.AudioProcessing?): Long = Heap.put("render-pre-processing")
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowLiveKitPeerConnection {
    @RealObject private lateinit var real: PeerConnection
    private val handle: Long get() = ReflectionHelpers.getField(real, "nativePeerConnection")
    private val peer: Peer get() = Heap.get(handle)

    /**
     * Constraints are ignored, where the library reads offer options such as ICE restart from
     * them.
     */
    @Implementation fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) = peer.createOffer(LiveKitSdpObserver(observer), null)
    @Implementation fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) = peer.createAnswer(LiveKitSdpObserver(observer))
    @Implementation fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription) = peer.setLocalDescription(LiveKitSdpObserver(observer), sdp.toJingle())
    @Implementation fun nativeSetRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = peer.setRemoteDescription(LiveKitSdpObserver(observer), sdp.toJingle())
    @Implementation fun nativeGetLocalDescription(): SessionDescription? = peer.local?.toLiveKit()
    @Implementation fun nativeGetRemoteDescription(): SessionDescription? = peer.remote?.toLiveKit()
    @Implementation fun nativeSignalingState(): PeerConnection.SignalingState = convert(peer.signalingState)
    @Implementation fun nativeIceConnectionState(): PeerConnection.IceConnectionState = convert(peer.iceState)
    @Implementation fun nativeConnectionState(): PeerConnection.PeerConnectionState = convert(peer.connectionState)
    @Implementation fun nativeIceGatheringState(): PeerConnection.IceGatheringState = convert(peer.gatheringState)
    /**
     * The new configuration is not applied; the call only reports whether the peer is still open.
     */
    @Implementation fun nativeSetConfiguration(config: PeerConnection.RTCConfiguration): Boolean = !peer.closed
    /**
     * The mid and line index are ignored, and the candidate is matched by its SDP line alone.
     */
    @Implementation fun nativeAddIceCandidate(mid: String?, index: Int, sdp: String): Boolean = peer.addIceCandidate(sdp)
    @Implementation fun nativeAddIceCandidateWithObserver(mid: String?, index: Int, sdp: String, observer: AddIceObserver) {
        if (peer.addIceCandidate(sdp)) observer.onAddSuccess() else observer.onAddFailure("no remote description")
    }
    @Implementation fun nativeCreateDataChannel(label: String, init: DataChannel.Init): DataChannel {
        val observer = liveKitObservers.getValue(handle)
        // A channel with no id of its own is numbered by count (0, 1, 2), whereas the library
        // picks even or odd SCTP stream ids by DTLS role.
        val channel = LiveKitChannel(peer, label, if (init.id >= 0) init.id else synchronized(observer.channels) { observer.channels.size })
        synchronized(observer.channels) { observer.channels += channel }
        // The peer's offers carry an m=application section for it, as the library's do, also before any track.
        peer.createDataChannel(label)
        return wrap(Heap.put(channel))
    }
    @Implementation fun nativeAddTrack(track: Long, streamIds: List<String>): RtpSender = wrap(peer.addTrack(track, streamIds))
    @Implementation fun nativeRemoveTrack(sender: Long): Boolean = synchronized(peer.transceivers) {
        val t = peer.transceivers.map { Heap.get<Transceiver>(it) }.firstOrNull { it.sender == sender } ?: return false
        Heap.get<Sender>(sender).track = 0L
        t.direction = if (t.receiving) org.webrtc.RtpTransceiver.RtpTransceiverDirection.RECV_ONLY else org.webrtc.RtpTransceiver.RtpTransceiverDirection.INACTIVE
        true
    }
    @Implementation fun nativeAddTransceiverWithTrack(track: Long, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        wrap(peer.addTransceiver(Heap.get<Track>(track).kind, track, init.field("streamIds"), convert(init.field<RtpTransceiver.RtpTransceiverDirection>("direction"))))
    @Implementation fun nativeAddTransceiverOfType(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        wrap(peer.addTransceiver(if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "video" else "audio", 0L, init.field("streamIds"), convert(init.field<RtpTransceiver.RtpTransceiverDirection>("direction"))))
    @Implementation fun nativeGetTransceivers(): List<RtpTransceiver> = synchronized(peer.transceivers) { peer.transceivers.map { wrap<RtpTransceiver>(it) } }
    @Implementation fun nativeGetSenders(): List<RtpSender> = synchronized(peer.transceivers) { peer.transceivers.map { wrap<RtpSender>(Heap.get<Transceiver>(it).sender) } }
    @Implementation fun nativeGetReceivers(): List<RtpReceiver> = synchronized(peer.transceivers) { peer.transceivers.map { wrap<RtpReceiver>(Heap.get<Transceiver>(it).receiver) } }
    @Implementation fun nativeClose() {
        peer.close()
        liveKitObservers[handle]?.let { observer -> synchronized(observer.channels) { observer.channels.toList() }.forEach { it.observer?.onStateChange() } }
    }

    private fun <T> RtpTransceiver.RtpTransceiverInit.field(name: String): T = ReflectionHelpers.getField(this, name)

    companion object {
        @JvmStatic @Implementation fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer): Long = Heap.put(LiveKitObserver(observer))
        @JvmStatic @Implementation fun nativeFreeOwnedPeerConnection(handle: Long) { Heap.get<Peer>(handle).close(); liveKitObservers.remove(handle); Heap.free(handle) }
    }
}

@Implements(value = DataChannel::class, isInAndroidSdk = false)
class ShadowLiveKitDataChannel {
    @RealObject private lateinit var real: DataChannel
    private val channel: LiveKitChannel get() = Heap.get(ReflectionHelpers.getField(real, "nativeDataChannel"))

    @Implementation fun nativeRegisterObserver(observer: DataChannel.Observer): Long { channel.observer = observer; return Heap.put(observer) }
    @Implementation fun nativeUnregisterObserver(observer: Long) { channel.observer = null; Heap.free(observer) }
    @Implementation fun nativeLabel(): String = channel.label
    @Implementation fun nativeId(): Int = channel.id
    @Implementation fun nativeState(): DataChannel.State = channel.state
    /**
     * This is always 0, where the library reports the bytes queued and not yet sent.
     */
    @Implementation fun nativeBufferedAmount(): Long = 0
    /**
     * The state goes straight to CLOSED with one change callback, where the library passes through
     * CLOSING first.
     */
    @Implementation fun nativeClose() { channel.closed = true; channel.observer?.onStateChange() }
    /**
     * Success is reported while the channel is open, though nothing is sent, where the library
     * delivers the data.
     */
    @Implementation fun nativeSend(data: ByteArray, binary: Boolean): Boolean = channel.state == DataChannel.State.OPEN
}

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowLiveKitMediaStreamTrack {
    companion object {
        @JvmStatic @Implementation fun nativeGetId(track: Long): String = Heap.get<Track>(track).id
        @JvmStatic @Implementation fun nativeGetKind(track: Long): String = Heap.get<Track>(track).kind
        @JvmStatic @Implementation fun nativeGetEnabled(track: Long): Boolean = Heap.get<Track>(track).enabled
        @JvmStatic @Implementation fun nativeSetEnabled(track: Long, enabled: Boolean): Boolean { Heap.get<Track>(track).enabled = enabled; return true }
        /**
         * This is always LIVE, even after the track is disposed, where the library reports ENDED
         * once a track has ended.
         */
        @JvmStatic @Implementation fun nativeGetState(track: Long): MediaStreamTrack.State = MediaStreamTrack.State.LIVE
    }
}

@Implements(value = RtpSender::class, isInAndroidSdk = false)
class ShadowLiveKitRtpSender {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(sender: Long): Long = Heap.get<Sender>(sender).track
        @JvmStatic @Implementation fun nativeSetTrack(sender: Long, track: Long): Boolean { Heap.get<Sender>(sender).track = track; return true }
        @JvmStatic @Implementation fun nativeGetMediaType(sender: Long): String = Heap.get<Sender>(sender).kind
        @JvmStatic @Implementation fun nativeGetId(sender: Long): String = Heap.get<Sender>(sender).id
        @JvmStatic @Implementation fun nativeGetStreams(sender: Long): List<String> = Heap.get<Sender>(sender).streams
        @JvmStatic @Implementation fun nativeSetStreams(sender: Long, streams: List<String>) { Heap.get<Sender>(sender).streams = streams }
    }
}

@Implements(value = RtpReceiver::class, isInAndroidSdk = false)
class ShadowLiveKitRtpReceiver {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(receiver: Long): Long = Heap.get(receiver)
        @JvmStatic @Implementation fun nativeGetId(receiver: Long): String = "receiver-$receiver"
    }
}

@Implements(value = RtpTransceiver::class, isInAndroidSdk = false)
class ShadowLiveKitRtpTransceiver {
    companion object {
        @JvmStatic @Implementation fun nativeGetMediaType(t: Long): MediaStreamTrack.MediaType =
            if (Heap.get<Transceiver>(t).kind == "video") MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
        @JvmStatic @Implementation fun nativeGetMid(t: Long): String? = Heap.get<Transceiver>(t).mid
        @JvmStatic @Implementation fun nativeGetSender(t: Long): RtpSender = wrap(Heap.get<Transceiver>(t).sender)
        @JvmStatic @Implementation fun nativeGetReceiver(t: Long): RtpReceiver = wrap(Heap.get<Transceiver>(t).receiver)
        @JvmStatic @Implementation fun nativeStopped(t: Long): Boolean = Heap.get<Transceiver>(t).direction == org.webrtc.RtpTransceiver.RtpTransceiverDirection.STOPPED
        @JvmStatic @Implementation fun nativeDirection(t: Long): RtpTransceiver.RtpTransceiverDirection = convert(Heap.get<Transceiver>(t).direction)
        @JvmStatic @Implementation fun nativeCurrentDirection(t: Long): RtpTransceiver.RtpTransceiverDirection? = Heap.get<Transceiver>(t).currentDirection?.let { convert<RtpTransceiver.RtpTransceiverDirection>(it) }
        @JvmStatic @Implementation fun nativeSetDirection(t: Long, direction: RtpTransceiver.RtpTransceiverDirection): Boolean { Heap.get<Transceiver>(t).direction = convert(direction); return true }
        @JvmStatic @Implementation fun nativeStopStandard(t: Long) { Heap.get<Transceiver>(t).direction = org.webrtc.RtpTransceiver.RtpTransceiverDirection.STOPPED }
    }
}
