/*
 * The backend stand-in's services, written from the app's own calls: the translator's providers, voice
 * profile and standalone credential (whose wsEndpoint is the realtime translation stand-in of
 * stubs/translator on this same server), the VPN key administration under admin/ (only the
 * account that signed up with the start invite is an admin), the newest Android build at
 * app/android/latest (as given to androidRelease), diagnostics reports and support tickets as sent,
 * the developer flag of dev/me (on for the admin) and the pushes the backend hands to the push
 * service for devices that registered a token (see stubs/firebase).
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import stubs.translator.TranslatorRealtimeStandIn

/** State of the services; one per stand-in. */
internal class VaskBackendServices {
    class VpnKey(val code: String, val name: String, val regions: List<String>, var expiresAt: Instant) {
        var revoked = false
        val devices = LinkedHashMap<String, String?>()
        var lastSeen: String? = null
    }

    val voiceProfiles = HashMap<String, String>()
    val translatorTokens = HashMap<String, String>()
    val vpnKeys = LinkedHashMap<String, VpnKey>()
    val reports = mutableListOf<JSONObject>()
    val tickets = mutableListOf<JSONObject>()
    /** The food bot's wellness answers by poll key. */
    val wellnessAnswers = LinkedHashMap<String, JSONObject>()
    var androidRelease: JSONObject? = null

    /** The push service (stubs/firebase): receives each push as the device's token and the push's data. */
    @Volatile var pushSink: ((String, Map<String, String>) -> Unit)? = null

    /** New messages, incoming calls and started group calls go to the other users' devices that registered a push token. */
    fun push(backend: VaskBackendStandIn, userIds: Collection<String>, eventType: String, payload: JSONObject) {
        val sink = pushSink ?: return
        val message = payload.optJSONObject("message")
        val data = linkedMapOf("type" to eventType)
        when (eventType) {
            "chat.message.created", "group.message.created" -> {
                listOf("chatId", "groupChatId").forEach { key -> payload.optString(key).takeIf { it.isNotEmpty() }?.let { data[key] = it } }
                data["messageId"] = message!!.optString("id")
                backend.accounts[message.optString("authorId")]?.let { data["senderName"] = it.displayName }
                backend.groups[payload.optString("groupChatId")]?.let { data["groupTitle"] = it.title }
            }
            "call.incoming" -> data["callId"] = payload.getJSONObject("call").optString("id")
            "group.call.started" -> payload.getJSONObject("call").let { call ->
                data["callId"] = call.optString("id")
                call.optString("groupChatId").takeIf { it.isNotEmpty() }?.let { data["groupChatId"] = it }
                data["mediaType"] = call.optString("mediaType")
            }
            else -> return
        }
        // A message's author and a group call's starter are not pushed their own.
        val author = message?.optString("authorId") ?: payload.optJSONObject("call")?.optString("startedBy")
        backend.devices.values.filter { it.userId in userIds && it.userId != author }
            .mapNotNull { it.pushToken }.forEach { sink(it, data) }
    }
}

/** Publishes the newest Android build: the app's update check then reports it. */
fun VaskBackendStandIn.androidRelease(versionCode: Int, minVersionCode: Int, required: Boolean, downloadUrl: String?, message: String? = null) {
    synchronized(lock) {
        services.androidRelease = JSONObject().put("latestVersionCode", versionCode).put("minVersionCode", minVersionCode)
            .put("required", required).put("downloadUrl", downloadUrl).put("messageEn", message)
    }
}

internal fun VaskBackendStandIn.serviceRoutes(app: Javalin) {
    val state = services
    app.on(GET, "/app/android/latest", open = true) { state.androidRelease ?: throw VaskBackendStandIn.Fail(404, "no_release") }

    app.on(POST, "/diagnostics/reports") {
        val report = JSONObject(body.toString()).put("id", UUID.randomUUID().toString()).put("userId", me.id).put("createdAt", now())
        state.reports += report
        JSONObject().put("report", JSONObject().put("id", report.getString("id")).put("createdAt", report.getString("createdAt")))
    }
    app.on(POST, "/support/tickets") {
        // The Help screen sends a screenshot or a video with an empty text.
        val sizes = listOf("screenshot", "video").mapNotNull { part -> ctx.uploadedFile(part)?.let { part to it.size() } }
        val text = form("text") ?: "".takeIf { sizes.isNotEmpty() } ?: throw VaskBackendStandIn.Fail(400, "text_required")
        val ticket = JSONObject().put("id", UUID.randomUUID().toString()).put("userId", me.id).put("text", text).put("createdAt", now())
        sizes.forEach { (part, size) -> ticket.put(part, size) }
        state.tickets += ticket
        // The Help screen reads the new ticket's id under a blanked key, the empty one.
        JSONObject().put("", ticket.getString("id"))
    }
    app.on(GET, "/dev/me") { JSONObject().put("enabled", me.id == startInviteUser()) }

    app.on(GET, "/translator/providers") {
        val languages = JSONArray(TRANSLATOR_LANGUAGES.map { (code, name) -> JSONObject().put("code", code).put("name", name) })
        JSONObject().put("default", "openai").put("available", JSONArray()
            .put(JSONObject().put("id", "openai").put("languages", languages))
            .put(JSONObject().put("id", "alibaba").put("languages", languages)))
    }
    app.on(GET, "/translator/voice") {
        val createdAt = state.voiceProfiles[me.id]
        JSONObject().put("registered", createdAt != null).put("createdAt", createdAt)
    }
    app.on(POST, "/translator/voice") {
        val sample = upload()
        // A voice sample is a RIFF/WAVE file with at least a second of sound.
        val wave = sample.bytes.size > 44 && String(sample.bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(sample.bytes, 8, 4, Charsets.US_ASCII) == "WAVE"
        if (!wave) throw VaskBackendStandIn.Fail(400, "invalid_audio")
        val byteRate = (sample.bytes[28].toInt() and 0xFF) or ((sample.bytes[29].toInt() and 0xFF) shl 8) or
            ((sample.bytes[30].toInt() and 0xFF) shl 16) or ((sample.bytes[31].toInt() and 0xFF) shl 24)
        if (byteRate <= 0 || sample.bytes.size - 44 < byteRate) throw VaskBackendStandIn.Fail(400, "sample_too_short")
        val createdAt = now()
        state.voiceProfiles[me.id] = createdAt
        JSONObject().put("registered", true).put("createdAt", createdAt)
    }
    app.on(DELETE, "/translator/voice") {
        state.voiceProfiles.remove(me.id) ?: throw VaskBackendStandIn.Fail(404, "not_found")
        JSONObject().put("registered", false)
    }
    app.on(GET, "/translator/standalone/credential") {
        val provider = query("provider") ?: "openai"
        if (provider != "openai" && provider != "alibaba") throw VaskBackendStandIn.Fail(400, "unknown_provider")
        val token = UUID.randomUUID().toString()
        state.translatorTokens[token] = me.id
        JSONObject().put("token", token).put("provider", provider)
            .put("wsEndpoint", if (provider == "alibaba") "ws://${ctx.host()}/translator/realtime" else null)
    }
    TranslatorRealtimeStandIn.install(app, "/translator/realtime") { token -> synchronized(lock) { token in state.translatorTokens } }

    fun admin(req: VaskBackendStandIn.Req): VaskBackendStandIn.Account =
        req.me.takeIf { it.id == startInviteUser() } ?: throw VaskBackendStandIn.Fail(403, "forbidden")
    fun key(req: VaskBackendStandIn.Req): VaskBackendServices.VpnKey {
        admin(req)
        return state.vpnKeys[req.body.optString("key")] ?: throw VaskBackendStandIn.Fail(404, "key_not_found")
    }
    fun days(req: VaskBackendStandIn.Req): Long =
        req.body.optInt("days").takeIf { it in 1..3650 }?.toLong() ?: throw VaskBackendStandIn.Fail(400, "invalid_days")

    app.on(GET, "/admin/vpn-keys") {
        admin(this)
        val items = JSONObject()
        for (key in state.vpnKeys.values) {
            val left = Duration.between(Instant.now(), key.expiresAt)
            val daysLeft = if (left.isNegative) 0 else (left.toHours() + 23) / 24
            items.put(key.code, JSONObject().put("name", key.name).put("regions", JSONArray(key.regions))
                .put("revoked", key.revoked).put("expired", left.isNegative || left.isZero).put("daysLeft", daysLeft)
                .put("maxDevices", VPN_MAX_DEVICES).put("lastSeen", key.lastSeen)
                .put("devices", JSONArray(key.devices.map { (id, label) -> JSONObject().put("id", id).put("label", label) })))
        }
        JSONObject().put("items", items)
    }
    app.on(POST, "/admin/vpn-keys") {
        admin(this)
        val name = body.str("name") ?: throw VaskBackendStandIn.Fail(400, "name_required")
        val regionsJson = body.optJSONArray("regions") ?: JSONArray()
        val regions = (0 until regionsJson.length()).map { regionsJson.optString(it) }.distinct()
        if (regions.isEmpty() || regions.any { it !in VPN_REGIONS }) throw VaskBackendStandIn.Fail(400, "invalid_regions")
        val expiresAt = Instant.now().plus(Duration.ofDays(days(this)))
        val code = generateSequence { "VPN-" + newInviteCode() }.first { it !in state.vpnKeys }
        state.vpnKeys[code] = VaskBackendServices.VpnKey(code, name, regions, expiresAt)
        JSONObject().put("key", code)
    }
    app.on(POST, "/admin/vpn-keys/revoke") {
        key(this).revoked = true
        JSONObject().put("ok", true)
    }
    app.on(POST, "/admin/vpn-keys/extend") {
        val key = key(this)
        // An expired key runs again from today; a revoked one is restored (the screen's Restore).
        key.expiresAt = maxOf(key.expiresAt, Instant.now()).plus(Duration.ofDays(days(this)))
        key.revoked = false
        JSONObject().put("ok", true)
    }
    app.on(POST, "/admin/vpn-keys/unbind") {
        val key = key(this)
        if (!key.devices.containsKey(body.optString("device"))) throw VaskBackendStandIn.Fail(404, "device_not_found")
        key.devices.remove(body.optString("device"))
        JSONObject().put("ok", true)
    }
}

/**
 * A VPN node seeing a device connect with [code]: it is bound to the key while the key is valid and
 * has room (maxDevices). False when refused.
 */
fun VaskBackendStandIn.vpnDeviceConnects(code: String, deviceId: String, label: String?): Boolean = synchronized(lock) {
    val key = services.vpnKeys[code] ?: return false
    if (key.revoked || !key.expiresAt.isAfter(Instant.now())) return false
    if (deviceId !in key.devices && key.devices.size >= VPN_MAX_DEVICES) return false
    key.devices[deviceId] = label
    key.lastSeen = now()
    true
}

private const val VPN_MAX_DEVICES = 2
private val VPN_REGIONS = setOf("usa", "netherlands", "russia")
private val TRANSLATOR_LANGUAGES = listOf(
    "en" to "English", "ru" to "Русский", "es" to "Español", "fr" to "Français", "de" to "Deutsch", "pt" to "Português",
    "zh" to "中文", "ja" to "日本語", "ko" to "한국어", "ar" to "العربية", "it" to "Italiano", "tr" to "Türkçe",
)
