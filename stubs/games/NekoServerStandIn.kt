/*
 * A plain stand-in for the cloud game host (a Neko room server), which is not rebuilt: it runs no game
 * and streams no video. It lets the app's room start and Neko client run: GET /room/{id}/start starts a
 * known room and answers {url} (this server); the socket /ws?password=&username= greets a client of a
 * started room with the right password by system/init (heartbeat interval) and signal/provide (an SDP
 * offer of a video stream and a data channel, and ICE servers), takes signal/answer, signal/candidate,
 * control/request (answered control/locked) and client/heartbeat, and refuses others with system/error.
 * What each client sent is kept in [received].
 *
 * The app's game hosts are fixed names; [redirectGameHosts] points them at this server for the JVM.
 */
package stubs.games

import io.javalin.Javalin
import io.javalin.http.HandlerType
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.platform.HttpsHostsStandIn

class NekoServerStandIn(private val password: String, private val rooms: Set<String>, private val heartbeatSeconds: Int = 10) {
    private var app: Javalin? = null
    private val started = Collections.synchronizedSet(LinkedHashSet<String>())
    private val random = SecureRandom()

    /** Event names each user sent, in order. */
    val received = ConcurrentHashMap<String, MutableList<String>>()

    fun start(port: Int): Int {
        val server = Javalin.create { it.showJavalinBanner = false }
        server.addHttpHandler(HandlerType.GET, "/room/{id}/start") { ctx ->
            val room = ctx.pathParam("id")
            if (room !in rooms) {
                ctx.status(404).contentType("application/json").result(JSONObject().put("error", "unknown_room").toString())
            } else {
                started += room
                ctx.contentType("application/json").result(JSONObject().put("url", "http://${ctx.host()}").toString())
            }
        }
        server.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                val user = ctx.queryParam("username").orEmpty()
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
                received[user] = Collections.synchronizedList(mutableListOf())
                ctx.send(JSONObject().put("event", "system/init").put("heartbeat_interval", heartbeatSeconds).toString())
                ctx.send(JSONObject().put("event", "signal/provide").put("sdp", offer())
                    .put("ice", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:${ctx.host().substringBeforeLast(':')}:3478"))))
                    .toString())
            }
            ws.onMessage { ctx ->
                val user = ctx.queryParam("username").orEmpty()
                val event = runCatching { JSONObject(ctx.message()).optString("event") }.getOrNull() ?: return@onMessage
                received[user]?.add(event)
                if (event == "control/request") {
                    ctx.send(JSONObject().put("event", "control/locked").put("id", user).toString())
                }
            }
        }
        app = server.start("127.0.0.1", port)
        return server.port()
    }

    fun stop() {
        app?.stop()
        app = null
    }

    /** An offer of one receive-only VP8 video stream and the data channel, with fresh ICE credentials. */
    private fun offer(): String {
        fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
        val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
        val media = "a=ice-ufrag:${token(8)}\r\na=ice-pwd:${token(24)}\r\na=fingerprint:sha-256 $fingerprint\r\na=setup:actpass\r\n"
        return "v=0\r\no=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n$media" +
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sctp-port:5000\r\n$media"
    }

    companion object {
        /**
         * Points the app's game hosts (*.games-host.example) at [baseUrl] for java.net.URL in this JVM;
         * every other address keeps the JDK's own handler.
         */
        fun redirectGameHosts(baseUrl: String) = HttpsHostsStandIn.redirect("games-host.example", baseUrl)
    }
}
