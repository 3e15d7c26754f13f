/*
 * A plain stand-in for the cloud game host (a Neko room server), which is not rebuilt: it runs no game
 * and streams no video frames. It lets the app's room start and Neko client run: GET /room/{id}/start
 * starts a known room and answers {url} (this server); the socket /ws?password=&username= greets a
 * client of a started room with the right password by system/init (heartbeat interval), builds a
 * WebRTC peer connection for it through org.webrtc (in the test JVM, the stand-in of
 * stubs/webrtc/WebRTCStandIn.kt) with a send-only video track and a data channel, and sends
 * signal/provide (its SDP offer and ICE servers); it applies signal/answer, exchanges signal/candidate
 * both ways, answers control/request by control/locked, takes client/heartbeat, and refuses others
 * with system/error. What each client sent on the socket is kept in [received]; the input frames
 * ([event:1][len:2 LE][payload]) that arrive on its data channels are kept in [input].
 *
 * The app's game hosts are fixed names; [redirectGameHosts] points them at this server for the JVM
 * until stop().
 */
package stubs.games

import android.content.Context
import android.util.Log
import io.javalin.Javalin
import io.javalin.http.HandlerType
import io.javalin.websocket.WsContext
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import stubs.platform.HttpsHostsStandIn

class NekoServerStandIn(
    private val context: Context,
    private val password: String,
    private val rooms: Set<String>,
    private val heartbeatSeconds: Int = 10,
) {
    private var app: Javalin? = null
    private var tls: GameHostsTlsStandIn? = null
    private var factory: PeerConnectionFactory? = null
    private val started = Collections.synchronizedSet(LinkedHashSet<String>())
    /** The peer connection of each open socket, by session id. */
    private val peers = ConcurrentHashMap<String, PeerConnection>()

    /** Event names each user sent, in order. */
    val received = ConcurrentHashMap<String, MutableList<String>>()

    /** Input frames each user sent on the data channels, whole ([event:1][len:2 LE][payload]), in order. */
    val input = ConcurrentHashMap<String, MutableList<ByteArray>>()

    fun start(port: Int): Int {
        val server = Javalin.create { it.showJavalinBanner = false }
        server.addHttpHandler(HandlerType.GET, "/room/{id}/start") { ctx ->
            val room = ctx.pathParam("id")
            if (room !in rooms) {
                ctx.status(404).contentType("application/json").result(JSONObject().put("error", "unknown_room").toString())
            } else {
                started += room
                // The url is http on whatever host and port the client reached, for every room,
                // since this one server serves them all.
                ctx.contentType("application/json").result(JSONObject().put("url", "http://${ctx.host()}").toString())
            }
        }
        server.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                val user = ctx.queryParam("username").orEmpty()
                // The socket names no room, so it opens once any room has been started, and the
                // started set is never cleared, not even by stop().
                val refusal = when {
                    started.isEmpty() -> "room is not started"
                    ctx.queryParam("password") != password -> "invalid password"
                    user.isBlank() -> "username required"
                    else -> null
                }
                if (refusal != null) {
                    ctx.send(JSONObject().put("event", "system/error").put("message", refusal).toString())
                    ctx.closeSession(4403, refusal)
                    return@onConnect
                }
                // A user who connects again under the same name gets new lists, and what was kept
                // for that name before is lost.
                received[user] = Collections.synchronizedList(mutableListOf())
                input[user] = Collections.synchronizedList(mutableListOf())
                send(ctx, JSONObject().put("event", "system/init").put("heartbeat_interval", heartbeatSeconds))
                provide(ctx, user)
            }
            ws.onMessage { ctx ->
                val user = ctx.queryParam("username").orEmpty()
                val json = runCatching { JSONObject(ctx.message()) }.getOrNull() ?: return@onMessage
                val event = json.optString("event")
                // Every event is recorded, client/heartbeat included, but heartbeats are only
                // recorded and no socket is closed for missing them.
                received[user]?.add(event)
                val peer = peers[ctx.sessionId()]
                // Control is granted on every request, with no check of who holds it, and
                // control/locked goes only to the socket that asked.
                when (event) {
                    "control/request" -> send(ctx, JSONObject().put("event", "control/locked").put("id", user))
                    "signal/answer" -> peer?.setRemoteDescription(Then(), SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdp")))
                    "signal/candidate" -> {
                        val data = JSONObject(json.getString("data"))
                        peer?.addIceCandidate(IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.getString("candidate")))
                    }
                }
            }
            ws.onClose { ctx -> peers.remove(ctx.sessionId())?.close() }
        }
        app = server.start("127.0.0.1", port)
        return server.port()
    }

    fun stop() {
        tls?.let {
            HttpsHostsStandIn.redirect(DOMAIN, null)
            it.stop()
        }
        tls = null
        app?.stop()
        app = null
        peers.values.forEach(PeerConnection::close)
        peers.clear()
        factory?.dispose()
        factory = null
    }

    @Synchronized
    private fun factory(): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
    }

    /** Builds the client's peer connection (video out, a data channel) and sends its offer by signal/provide. */
    private fun provide(ctx: WsContext, user: String) {
        val stun = "stun:${ctx.host().substringBeforeLast(':')}:3478"
        val frames = input.getValue(user)
        val factory = factory()
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                val data = JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)
                send(ctx, JSONObject().put("event", "signal/candidate").put("data", data.toString()))
            }
            override fun onDataChannel(channel: DataChannel) = channel.registerObserver(InputObserver(frames))
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
        }
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(listOf(PeerConnection.IceServer.builder(stun).createIceServer())), observer)!!
        peers[ctx.sessionId()] = peer
        val video = factory.createVideoTrack("screen", factory.createVideoSource(false))
        peer.addTransceiver(video, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("neko")))
        peer.createDataChannel("data", DataChannel.Init().apply { ordered = true }).registerObserver(InputObserver(frames))
        peer.createOffer(Then(created = { offer ->
            peer.setLocalDescription(Then(set = {
                send(ctx, JSONObject().put("event", "signal/provide").put("sdp", offer.description)
                    .put("ice", JSONArray().put(JSONObject().put("urls", JSONArray().put(stun)))))
            }), offer)
        }), MediaConstraints())
    }

    /** Sends one event; the socket's sends come from the server's and the peer connection's threads. */
    private fun send(ctx: WsContext, message: JSONObject) = synchronized(ctx.session) { ctx.send(message.toString()) }

    /** Keeps the frames of each message on a data channel. */
    private class InputObserver(private val frames: MutableList<ByteArray>) : DataChannel.Observer {
        override fun onMessage(buffer: DataChannel.Buffer) {
            val data = buffer.data
            while (data.remaining() >= 3) {
                val header = ByteArray(3).also { data.get(it) }
                // The length is little-endian, so a header of [event, 0x05, 0x01] gives 0x0105 =
                // 261 payload bytes, and a tail shorter than 3 bytes is dropped.
                val length = (header[1].toInt() and 0xff) or ((header[2].toInt() and 0xff) shl 8)
                frames += header + ByteArray(length).also { data.get(it) }
            }
        }
        override fun onBufferedAmountChange(previousAmount: Long) {}
        override fun onStateChange() {}
    }

    /** Hands a created description or a completed set on; failures are logged. */
    private class Then(private val created: (SessionDescription) -> Unit = {}, private val set: () -> Unit = {}) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = created(description)
        override fun onSetSuccess() = set()
        override fun onCreateFailure(error: String?) { Log.w(TAG, "create failed: $error") }
        override fun onSetFailure(error: String?) { Log.w(TAG, "set failed: $error") }
    }

    /**
     * Points the app's game hosts (*.games-host.example) at this started server in this JVM: their
     * https URLs opened by java.net.URL through stubs/platform/HttpsHostsStandIn.kt, every other socket
     * to them (the app's OkHttp web socket) through [GameHostsTlsStandIn]. Other addresses keep their route.
     */
    fun redirectGameHosts() {
        val port = app!!.port()
        HttpsHostsStandIn.redirect(DOMAIN, "http://127.0.0.1:$port")
        tls = GameHostsTlsStandIn(DOMAIN, port).also { it.start() }
    }

    companion object {
        private const val TAG = "NekoServerStandIn"
        private const val DOMAIN = "games-host.example"
    }
}
