/*
 * The backend stand-in's call media routes (see VaskBackendStandIn.kt): the ICE configuration of a
 * 1:1 call, the TURN round-trip reports, the in-call translator, the failure of a call whose party went
 * offline and the LiveKit grant a group-call join answers with.
 *
 * TURN: the relay named in calls/config is this machine (the host the app reached the stand-in on),
 * in the region the app asks for (eu, ru or us), else "eu", chosen by the server so the app probes
 * nothing. The WebRTC stand-in (stubs/webrtc) gathers its relay candidate there.
 *
 * Translator: no speech service stands in. A request makes the session active for both parties at
 * once (the far end accepts automatically, as the app does); each party's language is kept; a
 * push-to-translate utterance completes when speech (PCM louder than silence) arrived between its start
 * and its commit, and that audio goes to the far end as the translated audio, else it fails with no_speech.
 *
 * LiveKit: the grant is a signed token for the room and an URL on this server, where the LiveKit
 * server stand-in (stubs/livekit) serves the signal socket /livekit/rtc and takes the tokens this
 * server signed.
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

private class TranslatorSession(val providerId: String, val requestedBy: String, val sourceLanguage: String, val targetLanguage: String) {
    val languages = HashMap<String, String>()
    /** Audio chunks of the open utterance, by user. */
    val utterances = HashMap<String, MutableList<JSONObject>?>()
}

private val translatorSessions = java.util.WeakHashMap<VaskBackendStandIn, HashMap<String, TranslatorSession>>()
private val liveKitSecrets = java.util.WeakHashMap<VaskBackendStandIn, ByteArray>()

private val VaskBackendStandIn.translators: HashMap<String, TranslatorSession>
    get() = synchronized(translatorSessions) { translatorSessions.getOrPut(this) { HashMap() } }

internal fun VaskBackendStandIn.callMediaRoutes(app: Javalin) {
    app.on(GET, "/calls/config") {
        val host = ctx.host().orEmpty().substringBeforeLast(':').ifEmpty { "127.0.0.1" }
        val username = "${System.currentTimeMillis() / 1000 + 3600}:${me.id}"
        val credential = Base64.getEncoder().encodeToString(sign(username.toByteArray()))
        val region = query("mode")?.takeIf { it in setOf("eu", "ru", "us") } ?: "eu"
        val turn = JSONObject().put("urls", JSONArray().put("turn:$host:3478?transport=udp").put("turn:$host:3478?transport=tcp"))
            .put("username", username).put("credential", credential).put("region", region).put("host", host)
        JSONObject()
            .put("webRTC", JSONObject()
                .put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:$host:3478"))).put(turn))
                .put("defaultIceTransportPolicy", "relay").put("turnConfigured", true).put("productionRelayRequired", true)
                .put("relayRegion", region).put("relayRegionSelectionSource", if (query("mode") in setOf(null, "auto")) "server_default" else "requested")
                .put("selectedTurnHost", host))
            .put("diagnostics", JSONObject().put("autoReportsEnabled", true))
    }
    app.on(POST, "/calls/turn-rtt") {
        val measurements = body.optJSONArray("measurements") ?: throw VaskBackendStandIn.Fail(400, "measurements_required")
        JSONObject().put("accepted", measurements.length())
    }

    app.on(POST, "/calls/{callId}/translator/request") {
        val call = myCall(path("callId"))
        if (call.status != "active") throw VaskBackendStandIn.Fail(409, "call_not_active")
        val providerId = body.optString("providerId").ifBlank { "openai" }
        val session = TranslatorSession(providerId, me.id, body.optString("sourceLanguage", "auto"), body.optString("targetLanguage", "en"))
        translators[call.id] = session
        session.languages[me.id] = session.targetLanguage
        emit(listOf(peerOf(call, me.id)), "call.translator.requested", translatorEvent(call, session, me.id))
        for (userId in listOf(call.callerId, call.calleeId)) {
            emit(listOf(userId), "call.translator.active", translatorEvent(call, session, peerOf(call, userId)))
        }
        JSONObject().put("status", "requested").put("providerId", providerId).put("callId", call.id)
    }
    app.on(POST, "/calls/{callId}/translator/language") {
        val call = myCall(path("callId"))
        val session = translators[call.id] ?: throw VaskBackendStandIn.Fail(409, "translator_not_active")
        val language = body.optString("language").ifBlank { throw VaskBackendStandIn.Fail(400, "language_required") }
        session.languages[me.id] = language
        JSONObject().put("status", "active").put("language", language)
    }
    app.on(POST, "/calls/{callId}/translator/stop") {
        val call = myCall(path("callId"))
        translators.remove(call.id)?.let { emit(listOf(call.callerId, call.calleeId), "call.translator.stopped", JSONObject().put("callId", call.id).put("stoppedBy", me.id)) }
        JSONObject().put("status", "stopped").put("callId", call.id)
    }

    // The signal socket of the LiveKit grant.
    stubs.livekit.LiveKitServerStandIn(::liveKitClaims).install(app, "/livekit")
}

private fun translatorEvent(call: VaskBackendStandIn.VoiceCall, session: TranslatorSession, peerId: String): JSONObject = JSONObject()
    .put("callId", call.id).put("providerId", session.providerId).put("peerId", peerId).put("requestedBy", session.requestedBy)
    .put("sourceLanguage", session.sourceLanguage).put("targetLanguage", session.targetLanguage)

/** Realtime frames of the translator: push-to-translate utterances and the audio spoken during them. Returns false for other frames. */
internal fun VaskBackendStandIn.translatorInbound(userId: String, eventType: String, payload: JSONObject): Boolean {
    val call = calls[payload.optString("callId")]?.takeIf { userId == it.callerId || userId == it.calleeId } ?: return false
    val session = translators[call.id]
    fun state(state: String, error: String? = null) =
        emit(listOf(userId), "call.translator.utterance.state", JSONObject().put("callId", call.id).put("utteranceId", payload.optString("utteranceId")).put("state", state).put("error", error))
    when (eventType) {
        "call.translator.utterance.start" -> {
            if (session == null) return true.also { emit(listOf(userId), "call.translator.error", JSONObject().put("callId", call.id).put("error", "translator_not_active")) }
            session.utterances[userId] = mutableListOf()
            state("translating")
        }
        "call.translator.utterance.commit" -> {
            val chunks = session?.utterances?.remove(userId) ?: return true
            if (chunks.none(::spoken)) return true.also { state("failed", "no_speech") }
            chunks.forEach { emit(listOf(peerOf(call, userId)), "call.translator.audio", JSONObject(it.toString()).put("language", session.languages[peerOf(call, userId)] ?: session.targetLanguage)) }
            state("completed")
        }
        "call.audio.chunk" -> session?.utterances?.get(userId)?.let { it += payload; return true } ?: return false
        else -> return false
    }
    return true
}

/** Speech is a pcm16le sample of the chunk louder than silence. */
private fun spoken(chunk: JSONObject): Boolean {
    val pcm = java.util.Base64.getDecoder().decode(chunk.optString("data"))
    return (0 until pcm.size / 2).any { i -> kotlin.math.abs(((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toInt()) > 500 }
}

/**
 * A party whose last realtime socket closed and stays closed for [OFFLINE_GRACE_MS] can no longer
 * carry its calls: each ringing or active one fails, and call.failed goes to both parties.
 */
internal fun VaskBackendStandIn.callPartyOffline(userId: String) {
    Thread({
        Thread.sleep(OFFLINE_GRACE_MS)
        synchronized(lock) {
            if (sockets.values.any { it.first == userId }) return@synchronized
            calls.values.filter { (userId == it.callerId || userId == it.calleeId) && (it.status == "ringing" || it.status == "active") }.forEach { call ->
                call.status = "failed"
                call.endedAt = now()
                callEvent(call, "call.failed")
            }
        }
    }, "vask-backend-offline").apply { isDaemon = true }.start()
}

private const val OFFLINE_GRACE_MS = 5_000L

/** A LiveKit access token (HS256) for [call]'s room, and the URL of its signal server on this host. */
internal fun VaskBackendStandIn.liveKitGrant(call: VaskBackendStandIn.GroupCall, me: VaskBackendStandIn.Account, host: String): JSONObject {
    val ttl = 6 * 3600
    fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    val claims = JSONObject().put("iss", "vask-standin").put("sub", me.id).put("name", me.displayName)
        .put("exp", System.currentTimeMillis() / 1000 + ttl)
        .put("video", JSONObject().put("room", call.id).put("roomJoin", true).put("canPublish", true).put("canSubscribe", true))
    val unsigned = part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." + part(claims)
    val token = unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned.toByteArray()))
    return JSONObject().put("url", "ws://$host/livekit").put("token", token).put("expiresInSeconds", ttl)
}

/** The claims of a LiveKit token this server signed and that has not expired, else null. */
private fun VaskBackendStandIn.liveKitClaims(token: String): JSONObject? {
    val unsigned = token.substringBeforeLast('.')
    val signature = runCatching { Base64.getUrlDecoder().decode(token.substringAfterLast('.')) }.getOrNull() ?: return null
    if (!java.security.MessageDigest.isEqual(signature, sign(unsigned.toByteArray()))) return null
    val claims = JSONObject(String(Base64.getUrlDecoder().decode(unsigned.substringAfter('.'))))
    return claims.takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }
}

private fun VaskBackendStandIn.sign(data: ByteArray): ByteArray {
    val key = synchronized(liveKitSecrets) { liveKitSecrets.getOrPut(this) { ByteArray(32).also { java.security.SecureRandom().nextBytes(it) } } }
    return Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
}
