/*
 * Stand-in for the native half of WebRTC (libjingle_peerconnection_so of stream-webrtc-android,
 * package org.webrtc), which ships for Android devices only and can't load on this machine.
 * The library's Java half runs as shipped; Robolectric shadows (registered in
 * src/test/resources/robolectric.properties, which also instruments org.webrtc) take the place of
 * the native methods the app reaches. A "native pointer" is a handle into [Heap].
 *
 * What it does for real: peer connections keep the signaling state machine, create offers and
 * answers as plain SDP text from their transceivers, apply remote descriptions (creating
 * transceivers and remote tracks, reporting onAddTrack/onTrack), gather one ICE candidate (a relay
 * candidate on the TURN host of the configuration when ICE is relay-only) and connect: a peer
 * connection in this process whose local ICE ufrag is our remote one, and the other way round,
 * is the far end; once both descriptions are applied and a remote candidate has arrived, ICE and
 * the connection go checking/connecting, then connected. Closing one end disconnects the other.
 * Data channels: a side that has them offers an m=application section; once the peers connect
 * over descriptions that carry it, each channel opens, the far end gets onDataChannel with its
 * paired channel, and what one end sends reaches the other's observer. Closing a channel or its
 * peer connection closes both ends.
 * Callbacks come on one signaling thread per factory, as in the library. No media flows: tracks
 * keep their enabled state, volume and sinks, capture and rendering stay with the library's Java code.
 */
package stubs.webrtc

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.AddIceObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.MediaStreamTrack.MediaType
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.RtpTransceiver.RtpTransceiverDirection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSink

/** The objects behind the library's native pointers. */
internal object Heap {
    private val next = AtomicLong(0x1000)
    private val objects = ConcurrentHashMap<Long, Any>()
    fun put(value: Any): Long = next.incrementAndGet().also { objects[it] = value }
    @Suppress("UNCHECKED_CAST")
    fun <T> get(handle: Long): T = objects[handle] as T
    fun free(handle: Long) { objects.remove(handle) }
}

internal class Track(val id: String, val kind: String) {
    @Volatile var enabled = true
    @Volatile var volume = 1.0
    val sinks = CopyOnWriteArrayList<VideoSink>()
}

/** One end of a data channel; [farEnd] is the channel of the other peer it is paired with once open. */
internal class Channel(val peer: Peer, val label: String, val id: Int) {
    @Volatile var state = DataChannel.State.CONNECTING
    @Volatile var observer: DataChannel.Observer? = null
    @Volatile var farEnd: Channel? = null

    fun changeState(next: DataChannel.State) {
        state = next
        peer.post { observer?.onStateChange() }
    }

    fun send(data: ByteArray, binary: Boolean): Boolean {
        val far = farEnd
        if (state != DataChannel.State.OPEN || far == null) return false
        far.peer.post { far.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(data), binary)) }
        return true
    }

    fun close() {
        if (state == DataChannel.State.CLOSED) return
        changeState(DataChannel.State.CLOSED)
        farEnd?.close()
    }
}

internal class Sender(val id: String, val kind: String, @Volatile var track: Long, @Volatile var streams: List<String>)

internal class Transceiver(val kind: String, val sender: Long, val receiver: Long, @Volatile var direction: RtpTransceiverDirection) {
    @Volatile var mid: String? = null
    @Volatile var currentDirection: RtpTransceiverDirection? = null
    @Volatile var remoteSends = false
    val sending: Boolean get() = Heap.get<Sender>(sender).track != 0L &&
        (direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY)
    val receiving: Boolean get() = direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY
}

/** One factory's signaling thread. */
internal class Factory {
    val signaling: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "webrtc-standin-signaling").apply { isDaemon = true } }
    @Volatile var thread: Thread? = null
    init { signaling.execute { thread = Thread.currentThread() } }
}

/** One media section of a session description. */
internal data class Section(val kind: String, val mid: String, val direction: String, val msid: String?)

internal object Sdp {
    private val codecs = mapOf("audio" to listOf("111 opus/48000/2"), "video" to listOf("96 VP8/90000", "102 H264/90000"))

    fun write(ufrag: String, pwd: String, setup: String, sections: List<Section>): String {
        val lines = mutableListOf("v=0", "o=- ${ufrag.hashCode().toUInt()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE ${sections.joinToString(" ") { it.mid }}", "a=msid-semantic: WMS")
        for (section in sections) {
            val types = codecs[section.kind].orEmpty()
            lines += if (section.kind == "application") "m=application 9 UDP/DTLS/SCTP webrtc-datachannel"
                else "m=${section.kind} 9 UDP/TLS/RTP/SAVPF ${types.joinToString(" ") { it.substringBefore(' ') }}"
            lines += listOf("c=IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd",
                "a=fingerprint:sha-256 ${ufrag.toByteArray().joinToString(":") { "%02X".format(it) }}", "a=setup:$setup",
                "a=mid:${section.mid}")
            if (section.kind == "application") {
                lines += "a=sctp-port:5000"
                continue
            }
            lines += "a=${section.direction}"
            section.msid?.let { lines += "a=msid:$it" }
            lines += "a=rtcp-mux"
            types.forEach { lines += "a=rtpmap:$it" }
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    fun sections(sdp: String): List<Section> {
        val result = mutableListOf<Section>()
        var kind: String? = null
        var mid = ""
        var direction = "sendrecv"
        var msid: String? = null
        fun flush() { kind?.let { result += Section(it, mid, direction, msid) } }
        for (line in sdp.lineSequence().map { it.trim() }) {
            when {
                line.startsWith("m=") -> {
                    flush()
                    kind = line.removePrefix("m=").substringBefore(' ')
                    mid = result.size.toString(); direction = "sendrecv"; msid = null
                }
                line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                line.startsWith("a=msid:") -> msid = line.removePrefix("a=msid:")
                line in DIRECTIONS.keys.map { "a=$it" } -> direction = line.removePrefix("a=")
            }
        }
        flush()
        return result
    }

    fun ufrag(sdp: String): String? = sdp.lineSequence().firstOrNull { it.startsWith("a=ice-ufrag:") }?.removePrefix("a=ice-ufrag:")?.trim()

    val DIRECTIONS = mapOf(
        "sendrecv" to RtpTransceiverDirection.SEND_RECV, "sendonly" to RtpTransceiverDirection.SEND_ONLY,
        "recvonly" to RtpTransceiverDirection.RECV_ONLY, "inactive" to RtpTransceiverDirection.INACTIVE,
    )

    fun direction(send: Boolean, receive: Boolean): String = when {
        send && receive -> "sendrecv"
        send -> "sendonly"
        receive -> "recvonly"
        else -> "inactive"
    }
}

internal class Peer(private val factory: Factory, private val observer: PeerConnection.Observer, private val relayHost: String?) {
    val ufrag = token(8)
    private val pwd = token(24)
    val transceivers = mutableListOf<Long>()
    @Volatile var signalingState = SignalingState.STABLE
    @Volatile var iceState = IceConnectionState.NEW
    @Volatile var connectionState = PeerConnectionState.NEW
    @Volatile var gatheringState = IceGatheringState.NEW
    @Volatile var local: SessionDescription? = null
    @Volatile var remote: SessionDescription? = null
    @Volatile var remoteUfrag: String? = null
    @Volatile var closed = false
    private val remoteCandidates = mutableListOf<String>()
    private val remoteStreams = HashMap<String, MediaStream>()
    val channels = mutableListOf<Channel>()
    /** The mid of the data channels' m=application section, once a description has one. */
    @Volatile var dataMid: String? = null

    /** Runs [work] on the signaling thread; a callback that throws is logged, as the library's JNI would not rethrow it here. */
    fun post(work: () -> Unit) {
        if (factory.signaling.isShutdown) return
        factory.signaling.execute { runCatching(work).onFailure { Log.e(TAG, "callback threw", it) } }
    }

    /** Runs [work] on the signaling thread and waits for its result, as the library's synchronous calls do. */
    private fun <T> call(work: () -> T): T =
        if (Thread.currentThread() === factory.thread) work() else factory.signaling.submit(work).get()

    private fun transceiver(handle: Long): Transceiver = Heap.get(handle)

    fun addTransceiver(kind: String, track: Long, streams: List<String>, direction: RtpTransceiverDirection): Long {
        val sender = Heap.put(Sender(token(12), kind, track, streams))
        val remoteTrack = Heap.put(Track(token(12), kind))
        val receiver = Heap.put(remoteTrack)
        return Heap.put(Transceiver(kind, sender, receiver, direction)).also { synchronized(transceivers) { transceivers += it } }
    }

    fun createDataChannel(label: String): Long =
        Heap.put(Channel(this, label, channelIds.getAndIncrement()).also { synchronized(channels) { channels += it } })

    /** Unified Plan's addTrack: an unused transceiver of the same kind takes the track, else a new one. */
    fun addTrack(track: Long, streams: List<String>): Long = synchronized(transceivers) {
        val kind = Heap.get<Track>(track).kind
        val reused = transceivers.firstOrNull { handle ->
            transceiver(handle).let { it.kind == kind && Heap.get<Sender>(it.sender).track == 0L && it.direction != RtpTransceiverDirection.STOPPED }
        }
        if (reused == null) return transceiver(addTransceiver(kind, track, streams, RtpTransceiverDirection.SEND_RECV)).sender
        val t = transceiver(reused)
        Heap.get<Sender>(t.sender).apply { this.track = track; this.streams = streams }
        t.direction = if (t.receiving) RtpTransceiverDirection.SEND_RECV else RtpTransceiverDirection.SEND_ONLY
        t.sender
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints?) = post {
        if (closed) return@post sdpObserver.onCreateFailure("closed")
        for (kind in listOf("audio", "video")) {
            val wanted = constraints?.mandatory.orEmpty().any { it.key.equals("OfferToReceive$kind", true) && it.value == "true" }
            if (wanted && synchronized(transceivers) { transceivers.none { transceiver(it).kind == kind } }) {
                addTransceiver(kind, 0L, emptyList(), RtpTransceiverDirection.RECV_ONLY)
            }
        }
        val sections = synchronized(transceivers) {
            val live = transceivers.map(::transceiver).filter { it.direction != RtpTransceiverDirection.STOPPED }
            var nextMid = (live.map { it.mid } + dataMid).mapNotNull { it?.toIntOrNull() }.maxOrNull()?.plus(1) ?: 0
            val media = live.map { t ->
                if (t.mid == null) t.mid = (nextMid++).toString()
                Section(t.kind, t.mid!!, Sdp.direction(t.sending, t.receiving), msid(t))
            }
            if (dataMid == null && synchronized(channels) { channels.isNotEmpty() }) dataMid = (nextMid++).toString()
            media + listOfNotNull(dataMid?.let { Section("application", it, "sendrecv", null) })
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, Sdp.write(ufrag, pwd, "actpass", sections)))
    }

    fun createAnswer(sdpObserver: SdpObserver) = post {
        val offer = remote
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
            return@post sdpObserver.onCreateFailure("CreateAnswer called in wrong state: $signalingState")
        }
        val sections = Sdp.sections(offer.description).map { section ->
            if (section.kind == "application") return@map section.copy(msid = null)
            val t = synchronized(transceivers) { transceivers.map(::transceiver).first { it.mid == section.mid } }
            val remoteReceives = section.direction == "sendrecv" || section.direction == "recvonly"
            Section(section.kind, section.mid, Sdp.direction(t.sending && remoteReceives, t.receiving && t.remoteSends), msid(t))
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, Sdp.write(ufrag, pwd, "active", sections)))
    }

    private fun msid(t: Transceiver): String? {
        val sender = Heap.get<Sender>(t.sender)
        if (sender.track == 0L) return null
        return "${sender.streams.firstOrNull() ?: "-"} ${Heap.get<Track>(sender.track).id}"
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = post {
        val next = when (description.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER }
            SessionDescription.Type.ROLLBACK -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_LOCAL_OFFER || signalingState == SignalingState.HAVE_REMOTE_OFFER }
            else -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_REMOTE_OFFER }
        }
        if (closed || next == null) return@post sdpObserver.onSetFailure("Failed to set local ${description.type.canonicalForm()} sdp: Called in wrong state: $signalingState")
        if (description.type == SessionDescription.Type.ROLLBACK) {
            if (signalingState == SignalingState.HAVE_REMOTE_OFFER) remote = null
        } else {
            local = description
        }
        if (description.type == SessionDescription.Type.ANSWER) settleDirections()
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        if (local != null && gatheringState == IceGatheringState.NEW) gather()
        pokeAll()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = post {
        val next = when (description.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER }
            SessionDescription.Type.ROLLBACK -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_REMOTE_OFFER }
            else -> SignalingState.STABLE.takeIf { signalingState == SignalingState.HAVE_LOCAL_OFFER }
        }
        if (closed || next == null) return@post sdpObserver.onSetFailure("Failed to set remote ${description.type.canonicalForm()} sdp: Called in wrong state: $signalingState")
        if (description.type == SessionDescription.Type.ROLLBACK) {
            remote = null
            changeSignaling(next)
            return@post sdpObserver.onSetSuccess()
        }
        // This stub reads only m=, a=mid, a=msid and direction lines and ignores everything else.
        // Any text with at least one m= line is accepted. The library parses the whole description
        // and fails to set one that is malformed.
        val sections = Sdp.sections(description.description)
        if (sections.isEmpty()) return@post sdpObserver.onSetFailure("Failed to set remote ${description.type.canonicalForm()} sdp: no media section")
        remote = description
        remoteUfrag = Sdp.ufrag(description.description)
        val added = mutableListOf<Pair<Transceiver, String?>>()
        for (section in sections) {
            if (section.kind == "application") {
                dataMid = section.mid
                continue
            }
            val t = synchronized(transceivers) {
                val all = transceivers.map(::transceiver)
                all.firstOrNull { it.mid == section.mid }
                    ?: all.firstOrNull { it.mid == null && it.kind == section.kind && description.type == SessionDescription.Type.OFFER }?.also { it.mid = section.mid }
                    ?: transceiver(addTransceiver(section.kind, 0L, emptyList(), RtpTransceiverDirection.RECV_ONLY)).also { it.mid = section.mid }
            }
            val sends = section.direction == "sendrecv" || section.direction == "sendonly"
            if (sends && !t.remoteSends && t.receiving) added += t to section.msid?.substringBefore(' ')?.takeIf { it != "-" }
            t.remoteSends = sends
        }
        if (description.type == SessionDescription.Type.ANSWER) settleDirections()
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        // As the library reports a remote description: onTrack and onAddTrack per newly receiving
        // transceiver, then onAddStream per stream the far end named for the first time.
        val newStreams = LinkedHashMap<String, MediaStream>()
        for ((t, streamId) in added) {
            val stream = streamId?.let { id ->
                remoteStreams[id] ?: MediaStream(Heap.put(id)).also { remoteStreams[id] = it; newStreams[id] = it }
            }
            val track = Heap.get<Long>(t.receiver)
            stream?.let { ReflectionHelpers.callInstanceMethod<Unit>(it, if (t.kind == "video") "addNativeVideoTrack" else "addNativeAudioTrack", ClassParameter.from(Long::class.javaPrimitiveType, track)) }
            observer.onTrack(javaTransceiver(handleOf(t)))
            observer.onAddTrack(javaReceiver(t.receiver), listOfNotNull(stream).toTypedArray())
        }
        newStreams.values.forEach(observer::onAddStream)
        pokeAll()
    }

    private fun handleOf(t: Transceiver): Long = synchronized(transceivers) { transceivers.first { transceiver(it) === t } }

    private fun settleDirections() = synchronized(transceivers) {
        transceivers.map(::transceiver).forEach { it.currentDirection = Sdp.DIRECTIONS[Sdp.direction(it.sending, it.receiving && it.remoteSends)] }
    }

    private fun changeSignaling(next: SignalingState) {
        if (signalingState == next) return
        signalingState = next
        observer.onSignalingChange(next)
    }

    private fun gather() {
        gatheringState = IceGatheringState.GATHERING
        observer.onIceGatheringChange(gatheringState)
        val mid = Sdp.sections(local!!.description).firstOrNull()?.mid ?: "0"
        val type = if (relayHost != null) "relay raddr 0.0.0.0 rport 0" else "host"
        val port = 50_000 + (ufrag.hashCode() and 0x3fff)
        observer.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 ${relayHost ?: "127.0.0.1"} $port typ $type generation 0 ufrag $ufrag"))
        gatheringState = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(gatheringState)
    }

    fun addIceCandidate(sdp: String): Boolean = call {
        if (closed || remote == null) return@call false
        synchronized(remoteCandidates) { remoteCandidates += sdp }
        pokeAll()
        true
    }

    /** Connects once both descriptions are applied, a remote candidate is known and the far end is found. */
    fun tryConnect() {
        if (closed || iceState == IceConnectionState.CONNECTED || signalingState != SignalingState.STABLE) return
        if (local == null || remote == null || synchronized(remoteCandidates) { remoteCandidates.isEmpty() }) return
        if (iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING
            observer.onIceConnectionChange(iceState)
            connectionState = PeerConnectionState.CONNECTING
            observer.onConnectionChange(connectionState)
        }
        val farEnd = peers.firstOrNull { it !== this && !it.closed && it.ufrag == remoteUfrag && it.remoteUfrag == ufrag } ?: return
        if (farEnd.local == null) return
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(iceState)
        connectionState = PeerConnectionState.CONNECTED
        observer.onConnectionChange(connectionState)
        if (dataMid != null) openChannels(farEnd)
    }

    /** Opens the channels made here: each gets its pair on [farEnd], announced there by onDataChannel. */
    private fun openChannels(farEnd: Peer) {
        val opening = synchronized(channels) { channels.filter { it.farEnd == null && it.state == DataChannel.State.CONNECTING } }
        for (channel in opening) {
            val pair = Channel(farEnd, channel.label, channel.id).apply { this.farEnd = channel; state = DataChannel.State.OPEN }
            synchronized(farEnd.channels) { farEnd.channels += pair }
            channel.farEnd = pair
            channel.changeState(DataChannel.State.OPEN)
            val handle = Heap.put(pair)
            farEnd.post { farEnd.observer.onDataChannel(DataChannel(handle)) }
        }
    }

    /** Consent to the far end is lost: ICE and the connection go disconnected. */
    fun lostFarEnd() = post {
        if (closed || iceState != IceConnectionState.CONNECTED) return@post
        iceState = IceConnectionState.DISCONNECTED
        observer.onIceConnectionChange(iceState)
        connectionState = PeerConnectionState.DISCONNECTED
        observer.onConnectionChange(connectionState)
    }

    fun poke() = post { tryConnect() }

    fun close() {
        if (closed) return
        call {
            closed = true
            signalingState = SignalingState.CLOSED
            iceState = IceConnectionState.CLOSED
            connectionState = PeerConnectionState.CLOSED
        }
        synchronized(channels) { channels.toList() }.forEach(Channel::close)
        peers.remove(this)
        peers.filter { it.remoteUfrag == ufrag }.forEach { it.lostFarEnd() }
    }

    init { peers += this }

    companion object {
        private const val TAG = "WebRTCStandIn"
        val peers: MutableSet<Peer> = ConcurrentHashMap.newKeySet()
        /** Stream ids of data channels, unique across the peers of this process. */
        private val channelIds = AtomicInteger()
        fun pokeAll() = peers.forEach { it.poke() }
        private val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        fun token(length: Int): String = (1..length).map { chars[java.util.concurrent.ThreadLocalRandom.current().nextInt(chars.size)] }.joinToString("")

        fun javaSender(handle: Long): RtpSender = ReflectionHelpers.callConstructor(RtpSender::class.java, ClassParameter.from(Long::class.javaPrimitiveType, handle))
        fun javaReceiver(handle: Long): RtpReceiver = ReflectionHelpers.callConstructor(RtpReceiver::class.java, ClassParameter.from(Long::class.javaPrimitiveType, handle))
        fun javaTransceiver(handle: Long): RtpTransceiver = ReflectionHelpers.callConstructor(RtpTransceiver::class.java, ClassParameter.from(Long::class.javaPrimitiveType, handle))
    }
}

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long, audioEncoderFactory: Long,
            audioDecoderFactory: Long, encoderFactory: VideoEncoderFactory?, decoderFactory: VideoDecoderFactory?, audioProcessing: Long,
            fecController: Long, networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory =
            ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType, Heap.put(Factory())))

        /**
         * This stub reads only the ICE transport type and the first turn URL from the
         * configuration. The constraints, certificate verifier and every other setting have no
         * effect. In the library they shape gathering, bundling and certificate checks.
         */
        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(factory: Long, config: PeerConnection.RTCConfiguration, constraints: MediaConstraints?, observer: Long, verifier: org.webrtc.SSLCertificateVerifier?): Long {
            val relayHost = if (config.iceTransportsType != PeerConnection.IceTransportsType.RELAY) null else
                config.iceServers.flatMap { it.urls }.firstOrNull { it.startsWith("turn", true) }?.substringAfter(':')?.substringBefore('?')?.substringBeforeLast(':')
            return Heap.put(Peer(Heap.get(factory), Heap.get(observer), relayHost))
        }

        @JvmStatic @Implementation fun nativeCreateLocalMediaStream(factory: Long, label: String): Long = Heap.put(label)
        /**
         * This stub ignores the source constraints. The library applies them to audio processing.
         */
        @JvmStatic @Implementation fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints?): Long = Heap.put("audio-source")
        @JvmStatic @Implementation fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean): Long = Heap.put("video-source")
        @JvmStatic @Implementation fun nativeCreateAudioTrack(factory: Long, id: String, source: Long): Long = Heap.put(Track(id, "audio"))
        @JvmStatic @Implementation fun nativeCreateVideoTrack(factory: Long, id: String, source: Long): Long = Heap.put(Track(id, "video"))
        @JvmStatic @Implementation fun nativeFreeFactory(factory: Long) { Heap.get<Factory>(factory).signaling.shutdown(); Heap.free(factory) }
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    @RealObject private lateinit var real: PeerConnection
    private val peer: Peer get() = Heap.get(ReflectionHelpers.getField<Long>(real, "nativePeerConnection"))

    @Implementation fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints?) = peer.createOffer(observer, constraints)
    /**
     * This stub drops the answer constraints. The library takes them into account when it builds
     * the answer.
     */
    @Implementation fun nativeCreateAnswer(observer: SdpObserver, constraints: MediaConstraints?) = peer.createAnswer(observer)
    @Implementation fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription) = peer.setLocalDescription(observer, sdp)
    @Implementation fun nativeSetRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = peer.setRemoteDescription(observer, sdp)
    @Implementation fun nativeGetLocalDescription(): SessionDescription? = peer.local
    @Implementation fun nativeGetRemoteDescription(): SessionDescription? = peer.remote
    @Implementation fun nativeSignalingState(): SignalingState = peer.signalingState
    @Implementation fun nativeIceConnectionState(): IceConnectionState = peer.iceState
    @Implementation fun nativeConnectionState(): PeerConnectionState = peer.connectionState
    @Implementation fun nativeIceGatheringState(): IceGatheringState = peer.gatheringState
    /**
     * This stub drops the mid and line index and stores the candidate text without parsing it. Any
     * string counts as a candidate once a remote description is set. The library parses the
     * candidate and rejects one it can't parse, or one naming an unknown mid or index.
     */
    @Implementation fun nativeAddIceCandidate(mid: String?, index: Int, sdp: String): Boolean = peer.addIceCandidate(sdp)
    @Implementation fun nativeAddIceCandidateWithObserver(mid: String?, index: Int, sdp: String, observer: AddIceObserver) {
        if (peer.addIceCandidate(sdp)) observer.onAddSuccess() else observer.onAddFailure("no remote description")
    }
    @Implementation fun nativeAddTrack(track: Long, streamIds: List<String>): RtpSender = Peer.javaSender(peer.addTrack(track, streamIds))
    @Implementation fun nativeRemoveTrack(sender: Long): Boolean = synchronized(peer.transceivers) {
        val t = peer.transceivers.map { Heap.get<Transceiver>(it) }.firstOrNull { it.sender == sender } ?: return false
        Heap.get<Sender>(sender).track = 0L
        t.direction = if (t.receiving) RtpTransceiverDirection.RECV_ONLY else RtpTransceiverDirection.INACTIVE
        true
    }
    @Implementation fun nativeAddTransceiverWithTrack(track: Long, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        Peer.javaTransceiver(peer.addTransceiver(Heap.get<Track>(track).kind, track, init.field("streamIds"), init.field("direction")))
    @Implementation fun nativeAddTransceiverOfType(type: MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        Peer.javaTransceiver(peer.addTransceiver(if (type == MediaType.MEDIA_TYPE_VIDEO) "video" else "audio", 0L, init.field("streamIds"), init.field("direction")))
    @Implementation fun nativeGetTransceivers(): List<RtpTransceiver> = synchronized(peer.transceivers) { peer.transceivers.map(Peer::javaTransceiver) }
    @Implementation fun nativeGetSenders(): List<RtpSender> = synchronized(peer.transceivers) { peer.transceivers.map { Peer.javaSender(Heap.get<Transceiver>(it).sender) } }
    @Implementation fun nativeGetReceivers(): List<RtpReceiver> = synchronized(peer.transceivers) { peer.transceivers.map { Peer.javaReceiver(Heap.get<Transceiver>(it).receiver) } }
    /**
     * This stub ignores the init: ordered, negotiated, preset id and retransmit limits have no
     * effect. Every channel takes the next process-wide id and opens only through an m=application
     * section. The library honours these settings, including channels both sides create with a
     * negotiated id.
     */
    @Implementation fun nativeCreateDataChannel(label: String, init: DataChannel.Init): DataChannel = DataChannel(peer.createDataChannel(label))
    @Implementation fun nativeClose() = peer.close()

    private fun <T> RtpTransceiver.RtpTransceiverInit.field(name: String): T = ReflectionHelpers.getField(this, name)

    companion object {
        @JvmStatic @Implementation fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer): Long = Heap.put(observer)
        @JvmStatic @Implementation fun nativeFreeOwnedPeerConnection(handle: Long) { Heap.get<Peer>(handle).close(); Heap.free(handle) }
    }
}

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowMediaStreamTrack {
    companion object {
        @JvmStatic @Implementation fun nativeGetId(track: Long): String = Heap.get<Track>(track).id
        @JvmStatic @Implementation fun nativeGetKind(track: Long): String = Heap.get<Track>(track).kind
        @JvmStatic @Implementation fun nativeGetEnabled(track: Long): Boolean = Heap.get<Track>(track).enabled
        @JvmStatic @Implementation fun nativeSetEnabled(track: Long, enabled: Boolean): Boolean { Heap.get<Track>(track).enabled = enabled; return true }
        /**
         * Every track reports LIVE in this stub, whatever happens to its source. In the library, a
         * track reports ENDED once its source has ended.
         */
        @JvmStatic @Implementation fun nativeGetState(track: Long): MediaStreamTrack.State = MediaStreamTrack.State.LIVE
    }
}

@Implements(value = org.webrtc.AudioTrack::class, isInAndroidSdk = false)
class ShadowAudioTrack {
    companion object {
        @JvmStatic @Implementation fun nativeSetVolume(track: Long, volume: Double) { Heap.get<Track>(track).volume = volume }

        /** The volume the app last set on [track]: what the far end's audio would play at. */
        fun volumeOf(track: org.webrtc.AudioTrack): Double = Heap.get<Track>(ReflectionHelpers.getField(track, "nativeTrack")).volume
    }
}

@Implements(value = org.webrtc.VideoTrack::class, isInAndroidSdk = false)
class ShadowVideoTrack {
    companion object {
        @JvmStatic @Implementation fun nativeWrapSink(sink: VideoSink): Long = Heap.put(sink)
        @JvmStatic @Implementation fun nativeFreeSink(sink: Long) = Heap.free(sink)
        @JvmStatic @Implementation fun nativeAddSink(track: Long, sink: Long) { Heap.get<Track>(track).sinks += Heap.get<VideoSink>(sink) }
        @JvmStatic @Implementation fun nativeRemoveSink(track: Long, sink: Long) { Heap.get<Track>(track).sinks -= Heap.get<VideoSink>(sink) }
    }
}

@Implements(value = DataChannel::class, isInAndroidSdk = false)
class ShadowDataChannel {
    @RealObject private lateinit var real: DataChannel
    private val channel: Channel get() = Heap.get(ReflectionHelpers.getField<Long>(real, "nativeDataChannel"))

    @Implementation fun nativeRegisterObserver(observer: DataChannel.Observer): Long { channel.observer = observer; return Heap.put(observer) }
    @Implementation fun nativeUnregisterObserver(handle: Long) {
        if (channel.observer === Heap.get<DataChannel.Observer>(handle)) channel.observer = null
        Heap.free(handle)
    }
    @Implementation fun nativeLabel(): String = channel.label
    @Implementation fun nativeId(): Int = channel.id
    @Implementation fun nativeState(): DataChannel.State = channel.state
    /**
     * The buffered amount is always 0 in this stub, because send hands each message straight to
     * the far end's observer. In the library, the value counts the bytes queued but not yet sent.
     */
    @Implementation fun nativeBufferedAmount(): Long = 0L
    @Implementation fun nativeClose() = channel.close()
    @Implementation fun nativeSend(data: ByteArray, binary: Boolean): Boolean = channel.send(data, binary)
}

@Implements(value = RtpSender::class, isInAndroidSdk = false)
class ShadowRtpSender {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(sender: Long): Long = Heap.get<Sender>(sender).track
        /**
         * This stub accepts any track and always returns true. The library returns false when the
         * new track's kind differs from the sender's media type.
         */
        @JvmStatic @Implementation fun nativeSetTrack(sender: Long, track: Long): Boolean { Heap.get<Sender>(sender).track = track; return true }
        @JvmStatic @Implementation fun nativeGetMediaType(sender: Long): String = Heap.get<Sender>(sender).kind
        @JvmStatic @Implementation fun nativeGetId(sender: Long): String = Heap.get<Sender>(sender).id
        @JvmStatic @Implementation fun nativeGetStreams(sender: Long): List<String> = Heap.get<Sender>(sender).streams
        @JvmStatic @Implementation fun nativeSetStreams(sender: Long, streams: List<String>) { Heap.get<Sender>(sender).streams = streams }
    }
}

@Implements(value = RtpReceiver::class, isInAndroidSdk = false)
class ShadowRtpReceiver {
    companion object {
        @JvmStatic @Implementation fun nativeGetTrack(receiver: Long): Long = Heap.get(receiver)
        /**
         * This stub builds the receiver id from the handle number. The library reports the
         * receiver's own generated id.
         */
        @JvmStatic @Implementation fun nativeGetId(receiver: Long): String = "receiver-$receiver"
    }
}

@Implements(value = RtpTransceiver::class, isInAndroidSdk = false)
class ShadowRtpTransceiver {
    companion object {
        @JvmStatic @Implementation fun nativeGetMediaType(t: Long): MediaType =
            if (Heap.get<Transceiver>(t).kind == "video") MediaType.MEDIA_TYPE_VIDEO else MediaType.MEDIA_TYPE_AUDIO
        @JvmStatic @Implementation fun nativeGetMid(t: Long): String? = Heap.get<Transceiver>(t).mid
        @JvmStatic @Implementation fun nativeGetSender(t: Long): RtpSender = Peer.javaSender(Heap.get<Transceiver>(t).sender)
        @JvmStatic @Implementation fun nativeGetReceiver(t: Long): RtpReceiver = Peer.javaReceiver(Heap.get<Transceiver>(t).receiver)
        @JvmStatic @Implementation fun nativeStopped(t: Long): Boolean = Heap.get<Transceiver>(t).direction == RtpTransceiverDirection.STOPPED
        @JvmStatic @Implementation fun nativeDirection(t: Long): RtpTransceiverDirection = Heap.get<Transceiver>(t).direction
        @JvmStatic @Implementation fun nativeCurrentDirection(t: Long): RtpTransceiverDirection? = Heap.get<Transceiver>(t).currentDirection
        /**
         * This stub always returns true and changes the direction even on a stopped transceiver.
         * The library refuses to change a transceiver that is stopping or stopped and returns
         * false.
         */
        @JvmStatic @Implementation fun nativeSetDirection(t: Long, direction: RtpTransceiverDirection): Boolean { Heap.get<Transceiver>(t).direction = direction; return true }
        @JvmStatic @Implementation fun nativeStopStandard(t: Long) { Heap.get<Transceiver>(t).direction = RtpTransceiverDirection.STOPPED }
    }
}
