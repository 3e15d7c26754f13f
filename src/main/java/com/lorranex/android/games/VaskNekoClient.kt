/*
 * Connects to a host over a WebSocket for signaling, builds a WebRTC peer from the offer and ICE
 * servers the host provides, answers it, shows the incoming video track in the given view, and
 * sends mouse input as small binary frames over an ordered data channel that it creates itself.
 * The state (ws, peer, channel, connected, remoteSet, retryCount) is shared by OkHttp callback
 * threads, WebRTC callback threads and the daemon threads used for the heartbeat, the negotiate
 * timeout and reconnects. connect must be called first. disconnect sets stopped so that later
 * failures schedule nothing, and failures while running go through scheduleReconnect, which tears
 * the session down and calls connect again.
 */
package com.lorranex.android.games

import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Neko client:
 * WebSocket signaling → WebRTC peer (video track + data channel "data")
 * → binary mouse input over the data channel.
 *
 * Binary datachannel message: [event:1][len:2 LE][payload].
 * Payload little-endian. Motion is sent as absolute coords.
 */
class VaskNekoClient(
    private val wsUrl: String,
    private val password: String,
    internal val username: String,
    private val videoView: SurfaceViewRenderer,
    internal val onState: (String) -> Unit,
) {
    /**
     * A read timeout of 0 disables the read timeout, so an idle signaling socket is not dropped
     * between heartbeats. The connect attempt itself is limited to 15 s.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var peerFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * Set true by ICE CONNECTED or by the data channel reaching OPEN. sendData needs it, and the
     * negotiate timeout checks it.
     */
    @Volatile private var connected = false
    private var heartbeat: Thread? = null

    /**
     * Set by disconnect and cleared by connect. While it is true, scheduleReconnect and the
     * negotiate timeout do nothing.
     */
    private var stopped = false
    /**
     * Only an ICE CONNECTED event resets this, so the limit of five counts consecutive failed
     * attempts.
     */
    private var retryCount = 0
    private var retryThread: Thread? = null
    private var negotiateTimer: Thread? = null
    /**
     * Becomes true once the remote offer is applied, and is reset on each signal/provide and each
     * reconnect. It decides whether a remote candidate is added at once or queued.
     */
    @Volatile private var remoteSet = false
    private val pendingCandidates = ConcurrentLinkedQueue<IceCandidate>()

    private fun addCandidate(candidate: IceCandidate) {
        // A null peer or a thrown exception both count as rejected and only log a warning, with
        // the candidate text cut to 90 characters.
        val ok = runCatching { peer?.addIceCandidate(candidate) ?: false }.getOrDefault(false)
        if (!ok) Log.w("VaskNeko", "addIceCandidate rejected: " + candidate.sdp?.take(90))
    }

    private fun flushPendingCandidates() {
        // Polls until the queue is empty. Because the queue is concurrent, another thread can add
        // candidates while the drain runs.
        while (true) {
            val c = pendingCandidates.poll() ?: break
            addCandidate(c)
        }
    }

    fun connect() {
        // A reconnect thread nulls both retryThread and ws before it calls connect, so its own
        // call passes this guard.
        if (!stopped && (ws != null || retryThread != null)) {
            Log.d("VaskNeko", "connect ignored — already connecting/connected")
            return
        }
        stopped = false
        // The credentials go in the query string, percent-encoded. wsUrl must not already carry a
        // query, because "?" is appended.
        val url = "$wsUrl?password=${Uri.encode(password)}&username=${Uri.encode(username)}"

        val request = Request.Builder().url(url).build()
        ws = httpClient.newWebSocket(request, listener)
        onState("connecting")
    }

    private fun armNegotiateTimeout() {
        // Each offer restarts the 20 s window. An interrupted older timer returns without acting.
        negotiateTimer?.interrupt()
        val t = Thread {
            try {
                Thread.sleep(20_000)
            } catch (_: InterruptedException) {
                return@Thread
            }
            // Gives up only if neither ICE nor the data channel reported a connection and
            // disconnect was not called.
            if (!connected && !stopped) {
                Log.d("VaskNeko", "negotiating timeout — forcing reconnect")
                scheduleReconnect("negotiate_timeout")
            }
        }
        t.isDaemon = true
        t.start()
        negotiateTimer = t
    }

    fun disconnect() {
        // stopped is set first, so callbacks caused by the closes below (onClosed, ICE FAILED)
        // return early in scheduleReconnect.
        stopped = true
        retryThread?.interrupt()
        retryThread = null
        heartbeat?.interrupt()
        heartbeat = null
        connected = false
        runCatching { channel?.close() }
        runCatching { peer?.close() }
        ws?.close(1000, null)
        // With ws nulled, the identity checks in onFailure and onClosed ignore the events from
        // this socket.
        ws = null
    }

    // Up to 5 attempts, 4 s apart (reason logged + surfaced so the UI can show it).
    private fun scheduleReconnect(reason: String) {
        if (stopped) return
        // A call after the fifth attempt reports "failed: reason" and schedules nothing more.
        if (retryCount >= 5) {
            onState("failed: $reason")
            return
        }
        retryCount += 1
        Log.d("VaskNeko", "reconnect #$retryCount after: $reason")
        onState("reconnecting ($retryCount/5)")
        // Replacing a pending retry restarts the 4 s wait, but every call still counts. For
        // example, ws_error followed by ice_failed within 4 s gives a count of 2 and only one
        // reconnect.
        retryThread?.interrupt()
        retryThread = Thread {
            try {
                Thread.sleep(4000)
            } catch (_: InterruptedException) {
                retryThread = null
                return@Thread
            }
            retryThread = null
            runCatching { channel?.close() }
            runCatching { peer?.close() }
            peer = null
            channel = null
            connected = false
            remoteSet = false
            // ws is cleared before the old socket is closed, so its onClosed fails the identity
            // check and cannot schedule a second reconnect.
            val oldWs = ws
            ws = null
            oldWs?.close(1000, null)
            // connect runs on this retry thread, and the new socket's callbacks arrive on OkHttp
            // threads.
            connect()
        }.apply { isDaemon = true; start() }
    }

    fun sendMouse(x: Int, y: Int) {
        // Coordinates are cut to 16 bits by toShort, so values above 32767 wrap. For example,
        // x=100 and y=200 give the payload 64 00 C8 00 and the frame 01 04 00 64 00 C8 00.
        val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(x.toShort()).putShort(y.toShort())
        sendData(1, b)
    }

    fun sendClick(down: Boolean) {
        // Event 3 is button down and 4 is button up. Both carry the 8-byte little-endian value 1.
        val t = if (down) 3 else 4
        val b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(1L)
        sendData(t, b)
    }

    private fun sendData(type: Int, payload: ByteBuffer) {
        val ch = channel ?: return
        // The input is dropped without notice when there is no channel, no connection yet, or the
        // channel is not OPEN.
        if (!connected || ch.state() != DataChannel.State.OPEN) return
        // The put calls moved the position to the end. Without rewind, remaining() would be 0 and
        // an empty payload would be sent.
        payload.rewind()
        val len = payload.remaining()
        val msg = ByteArray(3 + len)
        msg[0] = type.toByte()
        // The length is written low byte first, so len 8 becomes 08 00 and len 4 becomes 04 00.
        msg[1] = (len and 0xff).toByte()
        msg[2] = ((len shr 8) and 0xff).toByte()
        payload.get(msg, 3, len)
        Log.d("VaskNeko", "send data type=$type len=$len state=${ch.state()}")
        ch.send(DataChannel.Buffer(ByteBuffer.wrap(msg), false))
    }

    // --- WebSocket signaling ----------------------------------------------

    internal var peer: PeerConnection? = null
    private var channel: DataChannel? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            onState("ws_connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val json = JSONObject(text)
                when (json.optString("event")) {
                    "system/init" -> {
                        // The interval is in seconds, since startHeartbeat multiplies it by 1000.
                        // A missing or zero value starts no heartbeat.
                        val hb = json.optInt("heartbeat_interval")
                        if (hb > 0) startHeartbeat(hb.toLong())
                    }
                    "system/error" -> {
                        val msg = json.optString("message")
                        onState("server_error: $msg")
                        scheduleReconnect("server_error")
                    }
                    "signal/provide" -> {
                        onState("negotiating")
                        armNegotiateTimeout()
                        Log.d("VaskNeko", "provide ice: ${json.optJSONArray("ice")}")
                        // It is cleared before the new peer is built, so candidates for this offer
                        // are queued until the offer is applied.
                        remoteSet = false
                        setupPeer(json.optJSONArray("ice"))
                        // getString throws if "sdp" is missing. The catch below then logs it, and
                        // the new peer stays without a remote description.
                        applyOffer(json.getString("sdp"))
                    }
                    "signal/candidate" -> {
                        // The candidate arrives as a JSON string inside "data" and is parsed a
                        // second time. A missing sdpMLineIndex defaults to 0.
                        val c = JSONObject(json.optString("data"))
                        val cand = c.optString("candidate")
                        Log.d("VaskNeko", "remote candidate: $cand")
                        val ice = IceCandidate(
                            c.optString("sdpMid"),
                            c.optInt("sdpMLineIndex"),
                            cand,
                        )
                        // Candidates that arrive before the remote offer is applied cannot be
                        // added yet, so they are queued. flushPendingCandidates drains the queue
                        // once setRemoteDescription succeeds; a candidate queued just after that
                        // drain is flushed here.
                        if (remoteSet) addCandidate(ice) else { pendingCandidates.add(ice); if (remoteSet) flushPendingCandidates() }
                    }
                }
            } catch (e: Exception) {
                // A malformed message is logged and dropped, and the socket stays open.
                Log.w("VaskNeko", "ws message error: $e")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Events from a socket that was already replaced or closed by this client are ignored.
            if (webSocket === ws) ws = null else return
            onState("ws_error: ${t.message}")
            scheduleReconnect("ws_error")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the host's close so the connection finishes closing and onClosed runs.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === ws) ws = null else return
            onState("ws_closed")
            scheduleReconnect("ws_closed")
        }
    }
    internal var ws: WebSocket? = null

    internal val answerObserver = VaskNekoClientAnswerObserverClosure(this)

    private fun startHeartbeat(intervalSec: Long) {
        heartbeat?.interrupt()
        // Only one heartbeat thread runs at a time. It sleeps before each send, so with an
        // interval of 10 the first heartbeat goes out after 10000 ms, and nothing is sent while ws
        // is null.
        heartbeat = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(intervalSec * 1000)
                    ws?.send(JSONObject().put("event", "client/heartbeat").toString())
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply { isDaemon = true; start() }
    }

    // --- WebRTC ------------------------------------------------------------

    private fun setupPeer(ice: JSONArray?) {
        val servers = mutableListOf<PeerConnection.IceServer>()
        if (ice != null) {
            for (i in 0 until ice.length()) {
                val srv = ice.getJSONObject(i)
                val urlArr = srv.optJSONArray("urls")
                // "urls" may be an array or a single string. Each URL becomes its own IceServer
                // with the entry's username and credential, and missing fields become empty
                // strings. For example, {"urls":["stun:a","turn:b"]} gives two servers.
                val urls = if (urlArr != null) {
                    (0 until urlArr.length()).map { urlArr.getString(it) }
                } else {
                    listOf(srv.optString("urls"))
                }
                for (url in urls) {
                    servers += PeerConnection.IceServer.builder(url)
                        .setUsername(srv.optString("username"))
                        .setPassword(srv.optString("credential"))
                        .createIceServer()
                }
            }
        }

        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        val factory = VaskNekoWebRTC.ensureFactory().also { peerFactory = it }

        // If createPeerConnection returns null, channel stays null and applyOffer returns without
        // doing anything.
        peer = factory.createPeerConnection(config, peerObserver)

        // Our own ordered data channel carries the input events.
        val chan = peer?.createDataChannel("data", DataChannel.Init().apply { ordered = true })
        Log.d("VaskNeko", "our data channel: $chan")
        chan?.registerObserver(channelObserver)
        channel = chan
    }

    private fun applyOffer(sdp: String) {
        // The cut to 600 characters applies to the whole log line, prefix included.
        Log.d("VaskNeko", "remote offer SDP: $sdp".take(600))
        val pc = peer ?: return
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // The flag is set before the flush, so candidates arriving during it go straight
                // to addCandidate. The flush then adds the earlier ones before the answer is
                // created.
                remoteSet = true
                flushPendingCandidates()
                pc.createAnswer(VaskNekoClientApplyOfferOnSetSuccessClosure1x1(pc, this@VaskNekoClient), MediaConstraints())
            }
            // This only reports the error. Recovery is left to the negotiate timeout, which fires
            // after 20 s if nothing connects.
            override fun onSetFailure(error: String?) { onState("set_remote_failed: $error") }
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            // DISCONNECTED is only reported, because ICE may recover from it. FAILED starts a
            // reconnect, and CONNECTED resets the retry count and stops the negotiate timer.
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    connected = true
                    retryCount = 0
                    negotiateTimer?.interrupt()
                    onState("connected")
                    // Ask the server for control once connected.
                    ws?.send(JSONObject().put("event", "control/request").toString())
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> onState("ice_disconnected")
                PeerConnection.IceConnectionState.FAILED -> {
                    onState("ice_failed")
                    scheduleReconnect("ice_failed")
                }
                PeerConnection.IceConnectionState.CLOSED -> onState("ice_closed")
                else -> {}
            }
        }
        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        // Local candidates are sent as they are gathered, with "data" nested as a JSON string in
        // the same format the host uses for incoming candidates.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            Log.d("VaskNeko", "local candidate: ${candidate.sdp}")
            val data = JSONObject()
                .put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
            ws?.send(
                JSONObject()
                    .put("event", "signal/candidate")
                    .put("data", data.toString())
                    .toString(),
            )
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {
            // We keep our own data channel ("data"); server-initiated ones are ignored.
            Log.d("VaskNeko", "incoming server data channel — ignored, keeping ours")
        }
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val track = receiver?.track()
            Log.d("VaskNeko", "onAddTrack kind=${track?.kind()} id=${track?.id()} receiver=$receiver")
            // Only video tracks are attached. addSink is posted to the view's thread rather than
            // run on the WebRTC callback thread.
            if (track != null && track.kind() == "video") {
                val rendererView = videoView
                videoView.post {
                    Log.d("VaskNeko", "attaching video track to renderer")
                    (track as? VideoTrack)?.addSink(rendererView)
                }
            }
        }
        override fun onRemoveTrack(receiver: RtpReceiver?) {}
        override fun onTrack(transceiver: RtpTransceiver?) {}
    }

    private val channelObserver = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}
        override fun onStateChange() {
            val c = channel
            Log.d("VaskNeko", "data channel state: ${c?.state()}")
            // An OPEN channel also marks the session connected and asks for control, so
            // control/request can be sent twice. This path does not reset retryCount.
            if (c?.state() == DataChannel.State.OPEN) {
                connected = true
                onState("connected")
                ws?.send(JSONObject().put("event", "control/request").toString())
            }
        }
        override fun onMessage(buffer: DataChannel.Buffer) {}
    }
}
