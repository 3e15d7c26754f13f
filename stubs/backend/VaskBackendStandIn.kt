/*
 * A stand-in for the app's own backend, for tests and runs on this machine: an in-memory HTTP and
 * WebSocket server (Javalin on Jetty) written from the app's own calls. It serves the REST endpoints of
 * accounts, profile, devices and keys, invites, contacts, 1:1 chats and messages, attachments, groups,
 * vaults and calls history, and the realtime socket at /ws; VaskBackendStandInServices.kt adds the translator,
 * VPN key, update, diagnostics, support and push services. Nothing is persisted and nothing is
 * decrypted: messages are kept as the app sends them (it encrypts them itself).
 *
 * Run: main(<first invite code> [port] [media folder]) prints `VASK_BACKEND_PORT=<port>` as its first line; from a
 * test: VaskBackendStandIn().start(0, "INVITE") returns the bound port, stop() ends it; start(0, "INVITE", folder)
 * also serves the media endpoints from the files in that folder (VaskBackendStandInMedia.kt).
 * Realtime frames both ways are {"eventType": ..., "payload": {...}}.
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.PATCH
import io.javalin.http.HandlerType.POST
import io.javalin.http.HandlerType.PUT
import io.javalin.websocket.WsContext
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun main(args: Array<String>) {
    val invite = args.firstOrNull()?.takeIf { it.isNotBlank() } ?: run {
        System.err.println("usage: VaskBackendStandIn <first invite code> [port] [media folder]")
        exitProcess(2)
    }
    val port = VaskBackendStandIn().start(args.getOrNull(1)?.toIntOrNull() ?: 0, invite, args.getOrNull(2)?.let { java.io.File(it) })
    println("VASK_BACKEND_PORT=$port")
}

class VaskBackendStandIn {
    internal class Fail(val status: Int, val code: String) : RuntimeException(code)
    internal class Blob(val bytes: ByteArray, val contentType: String, val fileName: String? = null)

    internal class Account(val id: String, val handle: String, val password: String, var displayName: String, val vaskId: String, val createdAt: String) {
        var avatar: Blob? = null
        var avatarUrl: String? = null
        var nodePreference: String? = null
    }

    internal class Device(val id: String, val userId: String, val platform: String, val name: String, val createdAt: String) {
        var publicIdentityKey: String? = null
        var keyAlgorithm: String? = null
        var keyVersion: Int? = null
        var keyCreatedAt: String? = null
        var pushProvider: String? = null
        var pushToken: String? = null
    }

    internal class Session(val token: String, val userId: String, val deviceId: String)
    private class Invite(val id: String, val code: String, val createdBy: String?, val createdAt: String, val expiresAt: String?) {
        var revokedAt: String? = null
        var usedAt: String? = null
        var usedBy: String? = null
    }

    private class Contact(val id: String, val ownerId: String, val targetUserId: String, val createdAt: String)
    internal class Chat(val id: String, val userIds: List<String>, val createdAt: String) { var updatedAt = createdAt }
    internal class Attachment(val id: String, val blob: Blob, val duration: Int?, val chatId: String? = null, val groupId: String? = null, val vaultId: String? = null)

    /** A 1:1 or group message; conversationId is the chat or the group. */
    internal class Message(val id: String, val conversationId: String, val group: Boolean, val authorId: String, var kind: String, val createdAt: String) {
        var payloadType = "plaintext"
        var text: String? = null
        var encrypted: JSONObject? = null
        var payload: JSONObject? = null
        var replyToMessageId: String? = null
        var attachment: Attachment? = null
        var duration: Int? = null
        var editedAt: String? = null
        var deletedAt: String? = null
        var pinnedAt: String? = null
        var changedAt = createdAt
        val reactions = LinkedHashMap<String, String>()
        val deliveredTo = LinkedHashMap<String, String>()
        val readBy = LinkedHashMap<String, String>()
    }

    internal class Member(val id: String, val userId: String, var role: String, val joinedAt: String)
    internal class Group(val id: String, var title: String, val createdBy: String, val createdAt: String) {
        var updatedAt = createdAt
        var avatar: Blob? = null
        var avatarUrl: String? = null
        val members = LinkedHashMap<String, Member>()
    }

    internal class Participant(val id: String, val userId: String, val joinedAt: String) { var leftAt: String? = null }
    internal class GroupCall(val id: String, val groupId: String?, val startedBy: String, val mediaType: String, val startedAt: String) {
        var status = "active"
        var endedAt: String? = null
        val invited = LinkedHashSet<String>()
        val participants = mutableListOf<Participant>()
    }

    internal class VoiceCall(val id: String, val callerId: String, val calleeId: String, val mediaType: String, val createdAt: String) {
        var status = "ringing"
        var startedAt: String? = null
        var endedAt: String? = null
        val signals = mutableListOf<JSONObject>()
    }

    private class Vault(val id: String, val ownerId: String, val title: String, val icon: String?, val color: String?, val createdAt: String) {
        var updatedAt = createdAt
        val items = mutableListOf<VaultItem>()
    }

    private class VaultItem(val id: String, val vaultId: String, val kind: String, val text: String?, val attachment: Attachment?, val createdAt: String) {
        var pinnedAt: String? = null
    }

    internal val lock = Any()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val devices = LinkedHashMap<String, Device>()
    private val sessions = HashMap<String, Session>()
    private val invites = LinkedHashMap<String, Invite>()
    private val registrationTokens = HashMap<String, String>()
    private val contacts = LinkedHashMap<String, Contact>()
    internal val chats = LinkedHashMap<String, Chat>()
    internal val messages = LinkedHashMap<String, Message>()
    internal val attachments = HashMap<String, Attachment>()
    internal val groups = LinkedHashMap<String, Group>()
    private val groupCalls = LinkedHashMap<String, GroupCall>()
    internal val calls = LinkedHashMap<String, VoiceCall>()
    private val vaults = LinkedHashMap<String, Vault>()
    internal val services = VaskBackendServices()

    /** Open sockets by session id: the user and the socket. */
    internal val sockets = ConcurrentHashMap<String, Pair<String, WsContext>>()
    private var sender: ExecutorService? = null
    private var app: Javalin? = null
    private var lastStamp = 0L
    internal var media = MediaLibrary(null)

    // java.security rather than kotlin.random: Kotlin's default Random looks up android.os.Build, which
    // must stay untouched outside Robolectric's sandbox when the stand-in runs beside Robolectric tests.
    private val random = SecureRandom()

    fun start(port: Int, inviteCode: String, library: java.io.File? = null): Int {
        media = MediaLibrary(library)
        synchronized(lock) { invites[inviteCode] = Invite(newId(), inviteCode, null, now(), null) }
        sender = Executors.newSingleThreadExecutor { Thread(it, "vask-backend-realtime").apply { isDaemon = true } }
        val server = Javalin.create { config ->
            config.showJavalinBanner = false
            config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1) }
        }
        server.exception(Fail::class.java) { e, ctx -> ctx.status(e.status).answer(error(e.code)) }
        server.exception(JSONException::class.java) { _, ctx -> ctx.status(400).answer(error("invalid_json")) }
        // Before routes(): GET /calls/config must not be taken for GET /calls/{callId}.
        callMediaRoutes(server)
        routes(server)
        serviceRoutes(server)
        chatRoutes(server)
        mediaRoutes(server)
        realtime(server)
        app = server.start("127.0.0.1", port)
        return server.port()
    }

    fun stop() {
        app?.stop()
        app = null
        sender?.shutdownNow()
        sockets.clear()
    }

    /** The account that signed up with the invite given at start. */
    internal fun startInviteUser(): String? = invites.values.firstOrNull { it.createdBy == null }?.usedBy

    private fun error(code: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", code))

    private fun Context.answer(body: JSONObject) {
        contentType("application/json")
        result(body.toString())
    }

    // ---------- Requests ----------

    internal inner class Req(val ctx: Context, val session: Session?) {
        val me: Account get() = accounts[session!!.userId] ?: throw Fail(401, "unauthorized")
        val body: JSONObject by lazy { ctx.body().takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject() }
        fun path(name: String): String = ctx.pathParam(name)
        fun query(name: String): String? = ctx.queryParam(name)?.takeIf { it.isNotBlank() }
        fun upload(): Blob {
            val file = ctx.uploadedFile("file") ?: throw Fail(400, "file_required")
            val bytes = file.content().use { it.readBytes() }
            return Blob(bytes, file.contentType() ?: "application/octet-stream", file.filename())
        }
        fun form(name: String): String? = ctx.formParam(name)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** Runs a handler under the store lock; it answers a JSON object or the bytes of a file. */
    internal fun Javalin.on(method: HandlerType, path: String, open: Boolean = false, handler: Req.() -> Any) {
        addHttpHandler(method, path) { ctx ->
            val result = synchronized(lock) {
                val session = bearer(ctx.header("Authorization"))?.let { sessions[it] }
                if (!open && session == null) throw Fail(401, "unauthorized")
                Req(ctx, session).handler()
            }
            when (result) {
                is Blob -> {
                    ctx.contentType(result.contentType)
                    result.fileName?.let { ctx.header("Content-Disposition", "attachment; filename=\"$it\"") }
                    ctx.result(result.bytes)
                }
                else -> ctx.answer(result as JSONObject)
            }
        }
    }

    private fun bearer(header: String?): String? =
        header?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

    // ---------- Routes ----------

    private fun routes(app: Javalin) {
        app.on(GET, "/health", open = true) { JSONObject().put("status", "ok") }

        // Accounts and sessions
        app.on(POST, "/invites/validate", open = true) {
            val invite = invites[body.optString("code").trim()]?.takeIf { inviteStatus(it) == "active" }
                ?: throw Fail(403, "invalid_invite_code")
            val token = newToken()
            registrationTokens[token] = invite.code
            JSONObject().put("registration_token", token).put("expires_at", invite.expiresAt)
        }
        app.on(POST, "/accounts", open = true) {
            val code = registrationTokens[body.optString("registration_token")] ?: throw Fail(401, "invalid_registration_token")
            val invite = invites[code]?.takeIf { inviteStatus(it) == "active" } ?: throw Fail(403, "invalid_invite_code")
            val handle = normalizeHandle(body.optString("username"))
            val password = body.optString("password")
            if (handle.length < 3 || password.length < 8) throw Fail(400, "invalid_handle_or_password")
            if (accountByHandle(handle) != null) throw Fail(409, "account_already_exists")
            val at = now()
            val account = Account(newId(), handle, password, body.str("display_name") ?: handle, newVaskId(), at)
            accounts[account.id] = account
            registrationTokens.remove(body.optString("registration_token"))
            invite.usedAt = at
            invite.usedBy = account.id
            val device = newDevice(account.id, body.optString("platform"), body.optString("device_name"),
                body.str("public_identity_key"), body.str("key_algorithm"), body.optInt("key_version"))
            signIn(account, device)
        }
        app.on(POST, "/auth/login", open = true) {
            val account = accountByHandle(normalizeHandle(body.optString("handle")))
                ?.takeIf { it.password == body.optString("password") } ?: throw Fail(401, "invalid_handle_or_password")
            val key = body.str("publicIdentityKey")
            val device = devices.values.firstOrNull { it.userId == account.id && key != null && it.publicIdentityKey == key }
                ?: newDevice(account.id, body.optString("platform"), body.optString("deviceName"), key, body.str("keyAlgorithm"), body.optInt("keyVersion"))
            signIn(account, device)
        }
        app.on(POST, "/auth/logout") {
            sessions.remove(session!!.token)
            JSONObject().put("sessionToken", JSONObject.NULL)
        }

        // Profile
        app.on(GET, "/") { JSONObject().put("user", userJson(me)) }
        app.on(PATCH, "/") {
            body.str("displayName")?.let { me.displayName = it }
            profileUpdated(me)
        }
        app.on(POST, "/me/avatar") {
            val account = me
            account.avatar = upload()
            account.avatarUrl = "users/${account.id}/avatar?v=${now()}"
            profileUpdated(account)
        }
        app.on(GET, "/users/{userId}/avatar") { accounts[path("userId")]?.avatar ?: throw Fail(404, "not_found") }
        // "auto" is the app's own value for no choice stored.
        app.on(GET, "/me/node-preference") { JSONObject().put("nodePreference", me.nodePreference ?: "auto") }
        app.on(PUT, "/me/node-preference") {
            me.nodePreference = body.str("nodePreference")
            JSONObject().put("nodePreference", me.nodePreference ?: "auto")
        }

        // Devices and keys
        app.on(PUT, "/devices/push-token") {
            val device = myDevice()
            device.pushProvider = body.optString("provider")
            device.pushToken = body.str("token")
            JSONObject().put("device", deviceJson(device))
        }
        app.on(DELETE, "/devices/push-token") {
            val device = myDevice()
            device.pushProvider = null
            device.pushToken = null
            JSONObject().put("device", deviceJson(device))
        }
        app.on(POST, "/devices/keys") {
            val device = myDevice()
            device.publicIdentityKey = body.str("publicIdentityKey") ?: throw Fail(400, "public_identity_key_required")
            device.keyAlgorithm = body.str("keyAlgorithm")
            device.keyVersion = body.optInt("keyVersion")
            device.keyCreatedAt = now()
            JSONObject().put("device", deviceJson(device))
        }
        app.on(GET, "/devices/keys/me") { JSONObject().put("device", deviceJson(myDevice())) }
        app.on(GET, "/chats/{chatId}/device-keys") {
            val chat = myChat(path("chatId"))
            val keys = devices.values.filter { it.userId in chat.userIds && it.publicIdentityKey != null }
            JSONObject().put("items", JSONArray(keys.map(::deviceJson)))
        }

        // Invites
        app.on(POST, "/invites") {
            val at = now()
            val hours = body.optInt("expires_in_hours", 24).coerceAtLeast(1)
            val invite = Invite(newId(), newInviteCode(), me.id, at, stamp(Instant.parse(at).plus(Duration.ofHours(hours.toLong()))))
            invites[invite.code] = invite
            inviteJson(invite)
        }
        app.on(GET, "/invites") {
            val mine = invites.values.filter { it.createdBy == me.id }.sortedByDescending { it.createdAt }
            JSONObject().put("items", JSONArray(mine.map(::inviteJson)))
        }
        app.on(POST, "/invites/{inviteId}/revoke") {
            val invite = invites.values.firstOrNull { it.id == path("inviteId") && it.createdBy == me.id } ?: throw Fail(404, "not_found")
            if (invite.usedAt == null && invite.revokedAt == null) invite.revokedAt = now()
            inviteJson(invite)
        }

        // Contacts
        app.on(GET, "/contacts") {
            JSONObject().put("items", JSONArray(contacts.values.filter { it.ownerId == me.id }.map(::contactJson)))
        }
        app.on(POST, "/contacts") {
            val lookup = body.optString("lookup").trim().removePrefix("@")
            val target = accounts[lookup] ?: accountByHandle(normalizeHandle(lookup))
                ?: accounts.values.firstOrNull { it.vaskId == lookup } ?: throw Fail(404, "user_not_found")
            if (target.id == me.id) throw Fail(400, "cannot_add_self")
            JSONObject().put("contact", contactJson(contactOf(me.id, target.id)))
        }

        // 1:1 chats and messages
        app.on(GET, "/chats") {
            val mine = chats.values.filter { me.id in it.userIds }.sortedByDescending { it.updatedAt }
            JSONObject().put("items", JSONArray(mine.map { chatJson(it, me.id) }))
        }
        app.on(POST, "/chats") {
            val contact = contacts[body.optString("contactId")]?.takeIf { it.ownerId == me.id } ?: throw Fail(404, "contact_not_found")
            val peer = contact.targetUserId
            val chat = chats.values.firstOrNull { me.id in it.userIds && peer in it.userIds } ?: Chat(newId(), listOf(me.id, peer), now()).also {
                chats[it.id] = it
                // The other user learns of the chat, and of the contact it needs, over the socket.
                if (contacts.values.none { c -> c.ownerId == peer && c.targetUserId == me.id }) {
                    emit(listOf(peer), "contact.created", JSONObject().put("contact", contactJson(contactOf(peer, me.id))))
                }
                emit(listOf(peer), "chat.created", JSONObject().put("chat", chatJson(it, peer)))
            }
            JSONObject().put("chat", chatJson(chat, me.id))
        }
        app.on(DELETE, "/chats/{chatId}") {
            val chat = myChat(path("chatId"))
            chats.remove(chat.id)
            messages.values.removeAll { it.conversationId == chat.id }
            JSONObject().put("chat", JSONObject().put("id", chat.id).put("deletedAt", now()))
        }
        app.on(GET, "/chats/{chatId}/messages") {
            val chat = myChat(path("chatId"))
            page(messages.values.filter { it.conversationId == chat.id }, query("limit")?.toIntOrNull() ?: 50, query("since"), query("before"))
        }
        app.on(GET, "/messages/sync") {
            val mine = chats.values.filter { me.id in it.userIds }.map { it.id }.toSet()
            page(messages.values.filter { it.conversationId in mine }, query("limit")?.toIntOrNull() ?: 500, query("since"), null)
        }
        app.on(POST, "/chats/{chatId}/messages") {
            val chat = myChat(path("chatId"))
            val message = Message(newId(), chat.id, false, me.id, body.optString("kind", "text"), now())
            message.payloadType = body.optString("payloadType", "plaintext")
            if (message.payloadType == "encrypted") {
                message.encrypted = JSONObject()
                for (key in listOf("encryptionVersion", "algorithm", "senderDeviceId", "recipientDeviceIds", "keyId", "nonce", "ciphertext")) {
                    message.encrypted!!.put(key, body.opt(key))
                }
            } else {
                message.text = body.str("text")
            }
            message.replyToMessageId = body.str("replyToMessageId")
            added(chat, message)
        }
        app.on(PATCH, "/chats/{chatId}/messages/{messageId}") {
            val message = myMessage(path("chatId"), path("messageId"), authored = true)
            message.payloadType = "plaintext"
            message.encrypted = null
            message.text = body.str("text")
            message.editedAt = now()
            changed(message, "edit")
        }
        app.on(DELETE, "/chats/{chatId}/messages/{messageId}") {
            deleted(myMessage(path("chatId"), path("messageId"), authored = true))
        }
        app.on(POST, "/chats/{chatId}/messages/{messageId}/pin") {
            pinned(myMessage(path("chatId"), path("messageId")), body.optBoolean("pinned", true))
        }
        app.on(PATCH, "/chats/{chatId}/messages/{messageId}/reaction") {
            reacted(myMessage(path("chatId"), path("messageId")), body.str("emoji"))
        }
        app.on(POST, "/chats/{chatId}/message-receipts") {
            val chat = myChat(path("chatId"))
            val read = body.optBoolean("read", false)
            // Without ids (the push service's delivery receipt) every message from the others not yet delivered to me.
            val ids = body.optJSONArray("messageIds")
                ?: JSONArray(messages.values.filter { it.conversationId == chat.id && it.authorId != me.id && me.id !in it.deliveredTo }.map { it.id })
            val items = JSONArray()
            for (i in 0 until ids.length()) {
                val message = messages[ids.optString(i)]?.takeIf { it.conversationId == chat.id && it.authorId != me.id } ?: continue
                val at = now()
                message.deliveredTo.putIfAbsent(me.id, at)
                if (read) message.readBy.putIfAbsent(me.id, at)
                val receipt = receiptJson(message)
                items.put(receipt)
                emit(listOf(message.authorId), "chat.message.receipt", JSONObject().put("chatId", chat.id).put("receipt", receipt))
            }
            // The reader's devices learn the chat's new unread count.
            if (read) emit(listOf(me.id), "chat.updated", JSONObject().put("chat", chatJson(chat, me.id)))
            JSONObject().put("items", items)
        }
        app.on(POST, "/messages/{messageId}/forward") {
            val source = messages[path("messageId")]?.takeIf { !it.group && me.id in chats[it.conversationId]?.userIds.orEmpty() }
                ?: throw Fail(404, "message_not_found")
            val target = myChat(body.optString("targetChatId"))
            val copy = Message(newId(), target.id, false, me.id, source.kind, now())
            copy.payloadType = source.payloadType
            copy.text = source.text
            copy.encrypted = source.encrypted
            copy.payload = source.payload
            // The forwarded file is the same, and the target chat's members may download it.
            copy.attachment = source.attachment?.let { Attachment(newId(), it.blob, it.duration, chatId = target.id) }?.also { attachments[it.id] = it }
            copy.duration = source.duration
            added(target, copy)
        }

        // Checklists
        app.on(POST, "/chats/{chatId}/checklist") {
            val chat = myChat(path("chatId"))
            added(chat, checklist(Message(newId(), chat.id, false, me.id, "checklist", now())))
        }
        app.on(PATCH, "/chats/{chatId}/messages/{messageId}/checklist") {
            toggled(myMessage(path("chatId"), path("messageId")))
        }
        app.on(PUT, "/chats/{chatId}/messages/{messageId}/checklist") {
            changed(checklist(myMessage(path("chatId"), path("messageId"))), "checklist")
        }

        // Attachments
        app.on(POST, "/chats/{chatId}/attachments") {
            val chat = myChat(path("chatId"))
            val attachment = Attachment(newId(), upload(), form("duration")?.toIntOrNull(), chatId = chat.id)
            attachments[attachment.id] = attachment
            val message = Message(newId(), chat.id, false, me.id, kindOf(attachment.blob.contentType), now())
            message.attachment = attachment
            message.duration = attachment.duration
            message.text = form("text")
            added(chat, message)
        }
        app.on(GET, "/attachments/{attachmentId}/download") {
            val attachment = attachments[path("attachmentId")] ?: throw Fail(404, "not_found")
            val allowed = attachment.chatId?.let { me.id in chats[it]?.userIds.orEmpty() }
                ?: attachment.groupId?.let { groups[it]?.members?.containsKey(me.id) }
                ?: attachment.vaultId?.let { vaults[it]?.ownerId == me.id }
            if (allowed != true) throw Fail(404, "not_found")
            attachment.blob
        }

        groupRoutes(app)
        callRoutes(app)
        vaultRoutes(app)
        helperRoutes(app)
    }

    /**
     * Link previews and the AI helpers the chat calls. No outside host is reached: a preview is read
     * from the page when the URL is on loopback, else made from the URL itself; the AI answers are made
     * from their input (the text marked with the target language, the audio described by its length).
     */
    private fun helperRoutes(app: Javalin) {
        app.on(GET, "/links/preview") {
            val url = query("url") ?: throw Fail(400, "url_required")
            JSONObject().put("preview", linkPreview(url))
        }
        app.on(POST, "/ai/translate-text") {
            val text = body.str("text") ?: throw Fail(400, "text_required")
            val language = body.str("targetLanguage") ?: throw Fail(400, "target_language_required")
            JSONObject().put("translated", "[$language] $text").put("targetLanguage", language).put("messageId", body.str("messageId"))
        }
        app.on(POST, "/ai/transcribe-audio") {
            val audio = body.str("audioBase64")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                ?: throw Fail(400, "audio_required")
            JSONObject().put("text", "Audio of ${audio.size} bytes")
        }
    }

    /** {kind, title, description, imageUrl, siteName, domain, fileName, contentType, sizeBytes} for a URL. */
    private fun linkPreview(url: String): JSONObject {
        val uri = runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme == "http" || it.scheme == "https" } ?: throw Fail(400, "invalid_url")
        val host = uri.host ?: throw Fail(400, "invalid_url")
        val fileName = uri.path.orEmpty().substringAfterLast('/').takeIf { it.isNotBlank() }
        val site = host.removePrefix("www.")
        val preview = JSONObject().put("kind", "link").put("domain", site).put("title", fileName ?: site).put("siteName", site)
        // YouTube's pages name the site but give a reader no title; the app completes them from oEmbed.
        if (site.removePrefix("m.") in setOf("youtube.com", "youtu.be")) return preview.put("siteName", "YouTube").put("title", "")
        val loopback = runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
        if (!loopback) return preview
        // The page is read under the store lock, so it is never one this stand-in serves.
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        try {
            if (connection.responseCode !in 200..299) throw Fail(404, "link_not_found")
            val contentType = connection.contentType?.substringBefore(';')?.trim().orEmpty()
            val bytes = connection.inputStream.use { it.readBytes() }
            if (contentType != "text/html") {
                return preview.put("kind", "file").put("fileName", fileName).put("contentType", contentType).put("sizeBytes", bytes.size)
            }
            val html = String(bytes, Charsets.UTF_8)
            fun meta(name: String): String? = Regex(
                "<meta[^>]+(?:property|name)=[\"']${Regex.escape(name)}[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE
            ).find(html)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            val title = meta("og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
            title?.takeIf { it.isNotEmpty() }?.let { preview.put("title", it) }
            (meta("og:description") ?: meta("description"))?.let { preview.put("description", it) }
            meta("og:image")?.let { preview.put("imageUrl", uri.resolve(it).toString()) }
            meta("og:site_name")?.let { preview.put("siteName", it) }
            return preview
        } finally {
            connection.disconnect()
        }
    }

    private fun groupRoutes(app: Javalin) {
        app.on(GET, "/groups") {
            JSONObject().put("items", JSONArray(groups.values.filter { it.members.containsKey(me.id) }.sortedByDescending { it.updatedAt }.map(::groupJson)))
        }
        app.on(POST, "/groups") {
            val group = Group(newId(), body.str("title") ?: throw Fail(400, "title_required"), me.id, now())
            group.members[me.id] = Member(newId(), me.id, "owner", group.createdAt)
            userIds(body.optJSONArray("memberUserIds")).forEach { group.members.putIfAbsent(it, Member(newId(), it, "member", group.createdAt)) }
            groups[group.id] = group
            groupEvent(group, "group.created")
        }
        app.on(GET, "/groups/{groupId}") { JSONObject().put("group", groupJson(myGroup(path("groupId")))) }
        app.on(PATCH, "/groups/{groupId}") {
            val group = myGroup(path("groupId"), manage = true)
            body.str("title")?.let { group.title = it }
            group.updatedAt = now()
            groupEvent(group, "group.updated")
        }
        app.on(DELETE, "/groups/{groupId}") {
            val group = myGroup(path("groupId"), owner = true)
            groups.remove(group.id)
            messages.values.removeAll { it.group && it.conversationId == group.id }
            JSONObject().put("group", groupJson(group))
        }
        app.on(POST, "/groups/{groupId}/avatar") {
            val group = myGroup(path("groupId"), manage = true)
            group.avatar = upload()
            group.updatedAt = now()
            group.avatarUrl = "groups/${group.id}/avatar?v=${group.updatedAt}"
            groupEvent(group, "group.updated")
        }
        app.on(GET, "/groups/{groupId}/avatar") { myGroup(path("groupId")).avatar ?: throw Fail(404, "not_found") }
        app.on(POST, "/groups/{groupId}/members") {
            val group = myGroup(path("groupId"), manage = true)
            val at = now()
            userIds(body.optJSONArray("userIds")).forEach { group.members.putIfAbsent(it, Member(newId(), it, "member", at)) }
            group.updatedAt = at
            groupEvent(group, "group.member.added")
        }
        app.on(DELETE, "/groups/{groupId}/members/{userId}") {
            val userId = path("userId")
            val group = myGroup(path("groupId"), manage = userId != me.id)
            if (group.members.remove(userId) == null) throw Fail(404, "member_not_found")
            group.updatedAt = now()
            emit(listOf(userId), "group.member.removed", JSONObject().put("group", groupJson(group)))
            groupEvent(group, "group.member.removed")
        }
        app.on(GET, "/groups/{groupId}/messages") {
            val group = myGroup(path("groupId"))
            val items = messages.values.filter { it.group && it.conversationId == group.id }
            // Fetching a group's messages counts as reading them (the readers list).
            items.filter { it.authorId != me.id }.forEach { it.readBy.putIfAbsent(me.id, now()) }
            JSONObject().put("items", JSONArray(items.map(::groupMessageJson)))
        }
        app.on(POST, "/groups/{groupId}/messages") {
            val group = myGroup(path("groupId"))
            val message = Message(newId(), group.id, true, me.id, body.optString("kind", "text"), now())
            message.text = body.str("text") ?: throw Fail(400, "text_required")
            message.replyToMessageId = body.str("replyToMessageId")
            added(group, message)
        }
        app.on(DELETE, "/groups/{groupId}/messages/{messageId}") {
            deleted(myGroupMessage(path("groupId"), path("messageId"), authored = true))
        }
        app.on(POST, "/groups/{groupId}/messages/{messageId}/pin") {
            pinned(myGroupMessage(path("groupId"), path("messageId")), body.optBoolean("pinned", true))
        }
        // The app sends the emoji under the empty key.
        app.on(PATCH, "/groups/{groupId}/messages/{messageId}/reaction") {
            reacted(myGroupMessage(path("groupId"), path("messageId")), body.str(""))
        }
        app.on(GET, "/groups/{groupId}/messages/{messageId}/readers") {
            val message = myGroupMessage(path("groupId"), path("messageId"))
            val readers = message.readBy.mapNotNull { (userId, at) ->
                accounts[userId]?.let { JSONObject().put("", it.id).put("displayName", it.displayName).put("handle", it.handle).put("readAt", at) }
            }
            JSONObject().put("readers", JSONArray(readers))
        }
        app.on(POST, "/groups/{groupId}/checklist") {
            val group = myGroup(path("groupId"))
            added(group, checklist(Message(newId(), group.id, true, me.id, "checklist", now())))
        }
        app.on(PATCH, "/groups/{groupId}/messages/{messageId}/checklist") {
            toggled(myGroupMessage(path("groupId"), path("messageId")))
        }
        app.on(PUT, "/groups/{groupId}/messages/{messageId}/checklist") {
            changed(checklist(myGroupMessage(path("groupId"), path("messageId"))), "checklist")
        }
        app.on(POST, "/groups/{groupId}/attachments") {
            val group = myGroup(path("groupId"))
            val attachment = Attachment(newId(), upload(), form("duration")?.toIntOrNull(), groupId = group.id)
            attachments[attachment.id] = attachment
            // The group code knows no "video" kind: a video goes to a group as a file.
            val message = Message(newId(), group.id, true, me.id, kindOf(attachment.blob.contentType).takeIf { it != "video" } ?: "file", now())
            message.attachment = attachment
            message.duration = attachment.duration
            message.text = form("text")
            added(group, message)
        }
        app.on(GET, "/groups/{groupId}/attachments/{attachmentId}/download") {
            val group = myGroup(path("groupId"))
            attachments[path("attachmentId")]?.takeIf { it.groupId == group.id }?.blob ?: throw Fail(404, "not_found")
        }

        // Group calls and ad-hoc rooms
        app.on(POST, "/groups/{groupId}/calls") {
            val group = myGroup(path("groupId"))
            val call = groupCalls.values.firstOrNull { it.groupId == group.id && it.status == "active" }
                ?: GroupCall(newId(), group.id, me.id, body.optString("mediaType", "audio"), now()).also {
                    groupCalls[it.id] = it
                    emit(audience(it), "group.call.started", JSONObject().put("call", groupCallJson(it)))
                }
            JSONObject().put("call", groupCallJson(call))
        }
        app.on(POST, "/groups/{groupId}/calls/{callId}/join") { joined(myGroupCall(path("callId"), path("groupId"))) }
        app.on(POST, "/groups/{groupId}/calls/{callId}/leave") { left(myGroupCall(path("callId"), path("groupId"))) }
        app.on(POST, "/groups/{groupId}/calls/{callId}/end") {
            val call = myGroupCall(path("callId"), path("groupId"))
            ended(call)
            JSONObject().put("call", groupCallJson(call))
        }
        app.on(POST, "/group-calls") {
            val call = GroupCall(newId(), null, me.id, body.optString("mediaType", "audio"), now())
            call.invited.add(me.id)
            call.invited.addAll(userIds(body.optJSONArray("memberUserIds")))
            groupCalls[call.id] = call
            emit(audience(call), "group.call.started", JSONObject().put("call", groupCallJson(call)))
            JSONObject().put("call", groupCallJson(call))
        }
        app.on(POST, "/group-calls/{callId}/participants") {
            val call = myGroupCall(path("callId"), null)
            val added = userIds(body.optJSONArray("memberUserIds")).filter { call.invited.add(it) }
            emit(added, "group.call.started", JSONObject().put("call", groupCallJson(call)))
            JSONObject().put("call", groupCallJson(call))
        }
        app.on(POST, "/group-calls/{callId}/join") { joined(myGroupCall(path("callId"), null)) }
        app.on(POST, "/group-calls/{callId}/leave") { left(myGroupCall(path("callId"), null)) }
        app.on(GET, "/group-calls") {
            val limit = query("limit")?.toIntOrNull() ?: 50
            val mine = groupCalls.values.filter { me.id in audience(it) }.sortedByDescending { it.startedAt }.take(limit)
            JSONObject().put("items", JSONArray(mine.map { call -> groupCallJson(call).put("groupTitle", call.groupId?.let { groups[it]?.title }) }))
        }
    }

    private fun callRoutes(app: Javalin) {
        app.on(GET, "/calls") {
            val mine = calls.values.filter { me.id == it.callerId || me.id == it.calleeId }.sortedByDescending { it.createdAt }
            JSONObject().put("items", JSONArray(mine.map(::callJson)))
        }
        app.on(POST, "/calls") {
            val contact = contacts[body.optString("contactId")]?.takeIf { it.ownerId == me.id } ?: throw Fail(404, "contact_not_found")
            val call = VoiceCall(newId(), me.id, contact.targetUserId, if (body.optString("mediaType") == "video") "video" else "audio", now())
            calls[call.id] = call
            emit(listOf(call.calleeId), "call.incoming", JSONObject().put("call", callJson(call)))
            JSONObject().put("call", callJson(call))
        }
        app.on(GET, "/calls/{callId}") { JSONObject().put("call", callJson(myCall(path("callId")))) }
        app.on(POST, "/calls/{callId}/accept") {
            val call = myCall(path("callId"))
            if (call.calleeId != me.id || call.status != "ringing") throw Fail(409, "call_not_ringing")
            call.status = "active"
            call.startedAt = now()
            callEvent(call, "call.accepted")
        }
        app.on(POST, "/calls/{callId}/decline") {
            val call = myCall(path("callId"))
            if (call.calleeId != me.id || call.status != "ringing") throw Fail(409, "call_not_ringing")
            call.status = "declined"
            call.endedAt = now()
            callEvent(call, "call.declined")
        }
        app.on(POST, "/calls/{callId}/end") {
            val call = myCall(path("callId"))
            if (call.status != "ringing" && call.status != "active") return@on JSONObject().put("call", callJson(call))
            call.status = if (call.status == "ringing") "missed" else "ended"
            call.endedAt = now()
            callEvent(call, "call.ended")
        }
        app.on(POST, "/calls/{callId}/signals") {
            JSONObject().put("signal", signal(me.id, myCall(path("callId")), body.optString("type"), body.opt("payload")))
        }
    }

    private fun vaultRoutes(app: Javalin) {
        app.on(GET, "/vaults") {
            JSONObject().put("items", JSONArray(vaults.values.filter { it.ownerId == me.id }.sortedByDescending { it.updatedAt }.map(::vaultJson)))
        }
        app.on(POST, "/vaults") {
            val vault = Vault(newId(), me.id, body.str("title") ?: throw Fail(400, "title_required"), body.str("icon"), body.str("color"), now())
            vaults[vault.id] = vault
            JSONObject().put("vault", vaultJson(vault))
        }
        app.on(DELETE, "/vaults/{vaultId}") {
            val vault = myVault(path("vaultId"))
            vaults.remove(vault.id)
            JSONObject().put("vault", vaultJson(vault))
        }
        app.on(GET, "/vaults/{vaultId}/items") {
            JSONObject().put("items", JSONArray(myVault(path("vaultId")).items.map(::vaultItemJson)))
        }
        app.on(POST, "/vaults/{vaultId}/items") {
            val vault = myVault(path("vaultId"))
            addedItem(vault, VaultItem(newId(), vault.id, body.optString("kind", "text"), body.str("text"), null, now()))
        }
        app.on(POST, "/vaults/{vaultId}/attachments") {
            val vault = myVault(path("vaultId"))
            val attachment = Attachment(newId(), upload(), form("duration")?.toIntOrNull(), vaultId = vault.id)
            attachments[attachment.id] = attachment
            addedItem(vault, VaultItem(newId(), vault.id, kindOf(attachment.blob.contentType), null, attachment, now()))
        }
        app.on(DELETE, "/vaults/{vaultId}/items/{itemId}") {
            val vault = myVault(path("vaultId"))
            val item = vault.items.firstOrNull { it.id == path("itemId") } ?: throw Fail(404, "not_found")
            vault.items.remove(item)
            item.attachment?.let { attachments.remove(it.id) }
            vault.updatedAt = now()
            JSONObject().put("item", vaultItemJson(item))
        }
        for (method in listOf(POST, DELETE)) {
            app.on(method, "/vaults/{vaultId}/items/{itemId}/pin") {
                val vault = myVault(path("vaultId"))
                val item = vault.items.firstOrNull { it.id == path("itemId") } ?: throw Fail(404, "not_found")
                item.pinnedAt = if (method == POST) now() else null
                JSONObject().put("item", vaultItemJson(item))
            }
        }
    }

    // ---------- Realtime ----------

    private fun realtime(app: Javalin) {
        // The app's VaskRealtimeClient opens <backendWsBaseUrl>/ws with the session's bearer token.
        app.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                val token = bearer(ctx.header("Authorization"))
                val userId = synchronized(lock) { token?.let { sessions[it]?.userId } }
                if (userId == null) ctx.closeSession(4401, "unauthorized") else sockets[ctx.sessionId()] = userId to ctx
            }
            ws.onClose { ctx -> sockets.remove(ctx.sessionId())?.let { callPartyOffline(it.first) } }
            ws.onError { ctx -> sockets.remove(ctx.sessionId())?.let { callPartyOffline(it.first) } }
            ws.onMessage { ctx ->
                val userId = sockets[ctx.sessionId()]?.first ?: return@onMessage
                val frame = runCatching { JSONObject(ctx.message()) }.getOrNull() ?: return@onMessage
                val payload = frame.optJSONObject("payload") ?: JSONObject()
                synchronized(lock) { inbound(userId, frame.optString("eventType"), payload) }
            }
        }
    }

    /** Frames the app sends: call signals, call audio chunks (out as call.audio) and typing in a chat. */
    private fun inbound(userId: String, eventType: String, payload: JSONObject) {
        if (translatorInbound(userId, eventType, payload)) return
        when (eventType) {
            "call.signal" -> {
                val call = calls[payload.optString("callId")]?.takeIf { userId == it.callerId || userId == it.calleeId } ?: return
                signal(userId, call, payload.optString("type"), payload.opt("payload"))
            }
            "call.audio.chunk" -> {
                val call = calls[payload.optString("callId")]?.takeIf { userId == it.callerId || userId == it.calleeId } ?: return
                emit(listOf(peerOf(call, userId)), "call.audio", JSONObject(payload.toString()).put("fromUserId", userId))
            }
            "chat.typing.started", "chat.typing.stopped" -> {
                val chatId = payload.optString("chatId")
                val others = chats[chatId]?.userIds?.takeIf { userId in it }
                    ?: groups[chatId]?.members?.keys?.takeIf { userId in it }?.toList() ?: return
                emit(others - userId, eventType, JSONObject().put("chatId", chatId).put("userId", userId))
            }
        }
    }

    internal fun emit(userIds: Collection<String>, eventType: String, payload: JSONObject) {
        val text = JSONObject().put("eventType", eventType).put("payload", payload).toString()
        val targets = sockets.values.filter { it.first in userIds }.map { it.second }
        services.push(this, userIds, eventType, payload)
        if (targets.isEmpty()) return
        sender?.execute { targets.forEach { runCatching { it.send(text) } } }
    }

    // ---------- Store operations ----------

    internal fun now(): String {
        val ms = maxOf(System.currentTimeMillis(), lastStamp + 1)
        lastStamp = ms
        return stamp(Instant.ofEpochMilli(ms))
    }

    private fun stamp(instant: Instant): String = STAMP.format(instant)
    internal fun newId(): String = UUID.randomUUID().toString()
    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    internal fun newInviteCode(): String = (1..10).map { CODE_CHARS[random.nextInt(CODE_CHARS.size)] }.joinToString("")
    private fun newVaskId(): String = generateSequence { (100_000_000 + random.nextInt(900_000_000)).toString() }.first { id -> accounts.values.none { it.vaskId == id } }
    private fun normalizeHandle(raw: String): String = raw.trim().removePrefix("@").lowercase()
    private fun accountByHandle(handle: String): Account? = accounts.values.firstOrNull { it.handle == handle }
    internal fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    private fun inviteStatus(invite: Invite): String = when {
        invite.revokedAt != null -> "revoked"
        invite.usedAt != null -> "used"
        invite.expiresAt != null && Instant.parse(invite.expiresAt).isBefore(Instant.now()) -> "expired"
        else -> "active"
    }

    private fun newDevice(userId: String, platform: String, name: String, key: String?, algorithm: String?, version: Int): Device {
        val device = Device(newId(), userId, platform, name, now())
        if (key != null) {
            device.publicIdentityKey = key
            device.keyAlgorithm = algorithm
            device.keyVersion = version
            device.keyCreatedAt = device.createdAt
        }
        devices[device.id] = device
        return device
    }

    private fun signIn(account: Account, device: Device): JSONObject {
        val session = Session(newToken(), account.id, device.id)
        sessions[session.token] = session
        return JSONObject().put("sessionToken", session.token).put("user", userJson(account)).put("device", deviceJson(device))
    }

    /** A new name or photo reaches the users who have this user as a contact. */
    private fun profileUpdated(account: Account): JSONObject {
        val user = userJson(account)
        emit(contacts.values.filter { it.targetUserId == account.id }.map { it.ownerId }, "user.profile.updated", JSONObject().put("user", user))
        return JSONObject().put("user", user)
    }

    private fun Req.myDevice(): Device = devices[session!!.deviceId] ?: throw Fail(404, "device_not_found")

    /** The viewer's contact for a user, made when a chat reaches someone who has not added the viewer. */
    private fun contactOf(ownerId: String, targetUserId: String): Contact =
        contacts.values.firstOrNull { it.ownerId == ownerId && it.targetUserId == targetUserId }
            ?: Contact(newId(), ownerId, targetUserId, now()).also { contacts[it.id] = it }

    internal fun Req.myChat(chatId: String): Chat = chats[chatId]?.takeIf { me.id in it.userIds } ?: throw Fail(404, "chat_not_found")

    internal fun Req.myMessage(chatId: String, messageId: String, authored: Boolean = false): Message {
        val chat = myChat(chatId)
        return messages[messageId]?.takeIf { it.conversationId == chat.id && (!authored || it.authorId == me.id) } ?: throw Fail(404, "message_not_found")
    }

    private fun Req.myGroup(groupId: String, manage: Boolean = false, owner: Boolean = false): Group {
        val group = groups[groupId] ?: throw Fail(404, "group_not_found")
        val role = group.members[me.id]?.role ?: throw Fail(404, "group_not_found")
        if ((owner && role != "owner") || (manage && role != "owner" && role != "admin")) throw Fail(403, "forbidden")
        return group
    }

    private fun Req.myGroupMessage(groupId: String, messageId: String, authored: Boolean = false): Message {
        val group = myGroup(groupId)
        return messages[messageId]?.takeIf { it.group && it.conversationId == group.id && (!authored || it.authorId == me.id) }
            ?: throw Fail(404, "message_not_found")
    }

    private fun Req.myGroupCall(callId: String, groupId: String?): GroupCall {
        val call = groupCalls[callId]?.takeIf { it.groupId == groupId && me.id in audience(it) } ?: throw Fail(404, "call_not_found")
        return call
    }

    internal fun Req.myCall(callId: String): VoiceCall =
        calls[callId]?.takeIf { me.id == it.callerId || me.id == it.calleeId } ?: throw Fail(404, "call_not_found")

    private fun Req.myVault(vaultId: String): Vault = vaults[vaultId]?.takeIf { it.ownerId == me.id } ?: throw Fail(404, "vault_not_found")

    private fun userIds(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.distinct().onEach { if (it !in accounts) throw Fail(404, "user_not_found") }

    private fun members(message: Message): Collection<String> =
        if (message.group) groups[message.conversationId]?.members?.keys.orEmpty() else chats[message.conversationId]?.userIds.orEmpty()

    private fun messageJsonFor(message: Message): JSONObject = if (message.group) groupMessageJson(message) else messageJson(message)

    internal fun added(chat: Chat, message: Message): JSONObject {
        messages[message.id] = message
        chat.updatedAt = message.createdAt
        val json = messageJson(message)
        emit(chat.userIds, "chat.message.created", JSONObject().put("chatId", chat.id).put("message", json))
        return JSONObject().put("message", json)
    }

    internal fun added(group: Group, message: Message): JSONObject {
        messages[message.id] = message
        group.updatedAt = message.createdAt
        val json = groupMessageJson(message)
        emit(group.members.keys, "group.message.created", JSONObject().put("groupChatId", group.id).put("message", json))
        return JSONObject().put("message", json)
    }

    /**
     * Edits, deletes, pins, reactions and checklists go to every member as message.updated with the
     * action; a 1:1 reaction goes as chat.message.reacted.
     */
    internal fun changed(message: Message, action: String): JSONObject {
        message.changedAt = now()
        val json = messageJsonFor(message)
        val payload = JSONObject().put("action", action).put("messageId", message.id).put("deletedAt", message.deletedAt).put("message", json)
        when {
            message.group -> emit(members(message), "group.message.updated", payload.put("groupChatId", message.conversationId))
            action == "reaction" -> emit(members(message), "chat.message.reacted", payload.put("chatId", message.conversationId))
            else -> emit(members(message), "chat.message.updated", payload.put("chatId", message.conversationId))
        }
        return JSONObject().put("message", json)
    }

    private fun deleted(message: Message): JSONObject {
        message.deletedAt = now()
        message.text = null
        message.encrypted = null
        message.payload = null
        return changed(message, "delete")
    }

    private fun pinned(message: Message, pinned: Boolean): JSONObject {
        message.pinnedAt = if (pinned) now() else null
        return changed(message, if (pinned) "pin" else "unpin")
    }

    private fun Req.reacted(message: Message, emoji: String?): JSONObject {
        if (emoji == null) message.reactions.remove(me.id) else message.reactions[me.id] = emoji
        return changed(message, "reaction")
    }

    /** A checklist from {title, items}: new items are strings, edited ones objects with id, text and checked. */
    private fun Req.checklist(message: Message): Message {
        val items = body.optJSONArray("items") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i)
            val text = item?.str("text") ?: items.optString(i).takeIf { item == null && it.isNotBlank() } ?: continue
            out.put(JSONObject().put("id", item?.str("id") ?: newId()).put("text", text).put("checked", item?.optBoolean("checked", false) ?: false))
        }
        message.payloadType = "plaintext"
        message.payload = JSONObject().put("title", body.optString("title")).put("items", out)
        return message
    }

    private fun Req.toggled(message: Message): JSONObject {
        val items = message.payload?.optJSONArray("items") ?: throw Fail(400, "not_a_checklist")
        val item = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.firstOrNull { it.optString("id") == body.optString("itemId") }
            ?: throw Fail(404, "item_not_found")
        item.put("checked", body.optBoolean("checked"))
        return changed(message, "checklist")
    }

    private fun page(all: List<Message>, limit: Int, since: String?, before: String?): JSONObject {
        val items: List<Message>
        val hasMore: Boolean
        when {
            since != null -> {
                val from = runCatching { Instant.parse(since) }.getOrElse { throw Fail(400, "invalid_since") }
                val newer = all.filter { Instant.parse(it.changedAt).isAfter(from) }.sortedBy { it.changedAt }
                items = newer.take(limit)
                hasMore = newer.size > limit
            }
            before != null -> {
                val end = all.indexOfFirst { it.id == before }.takeIf { it >= 0 } ?: all.size
                items = all.subList(maxOf(0, end - limit), end)
                hasMore = end - limit > 0
            }
            else -> {
                items = all.takeLast(limit)
                hasMore = all.size > limit
            }
        }
        return JSONObject().put("items", JSONArray(items.map(::messageJson))).put("hasMore", hasMore)
            .put("oldestId", items.firstOrNull()?.id).put("serverTime", now())
    }

    private fun groupEvent(group: Group, eventType: String): JSONObject {
        val json = groupJson(group)
        emit(group.members.keys, eventType, JSONObject().put("group", json))
        return JSONObject().put("group", json)
    }

    private fun audience(call: GroupCall): Set<String> =
        call.groupId?.let { groups[it]?.members?.keys?.toSet() } ?: call.invited

    private fun Req.joined(call: GroupCall): JSONObject {
        if (call.status != "active") throw Fail(409, "call_ended")
        if (call.participants.none { it.userId == me.id && it.leftAt == null }) call.participants.add(Participant(newId(), me.id, now()))
        emit(audience(call), "group.call.participant.joined", JSONObject().put("call", groupCallJson(call)))
        return JSONObject().put("call", groupCallJson(call)).put("livekit", liveKitGrant(call, me, ctx.host().orEmpty())).put("serverTime", now())
    }

    private fun Req.left(call: GroupCall): JSONObject {
        call.participants.filter { it.userId == me.id && it.leftAt == null }.forEach { it.leftAt = now() }
        if (call.status == "active" && call.participants.none { it.leftAt == null }) {
            ended(call)
        } else {
            emit(audience(call), "group.call.participant.left", JSONObject().put("call", groupCallJson(call)))
        }
        return JSONObject().put("call", groupCallJson(call))
    }

    private fun ended(call: GroupCall) {
        if (call.status != "active") return
        call.status = "ended"
        call.endedAt = now()
        call.participants.filter { it.leftAt == null }.forEach { it.leftAt = call.endedAt }
        emit(audience(call), "group.call.ended", JSONObject().put("call", groupCallJson(call)))
    }

    internal fun peerOf(call: VoiceCall, userId: String): String = if (userId == call.callerId) call.calleeId else call.callerId

    internal fun callEvent(call: VoiceCall, eventType: String): JSONObject {
        val json = callJson(call)
        emit(listOf(call.callerId, call.calleeId), eventType, JSONObject().put("call", json))
        return JSONObject().put("call", json)
    }

    /** A call signal (offer, answer, ice, states, ...) goes to the other party as call.<type>. */
    private fun signal(userId: String, call: VoiceCall, type: String, payload: Any?): JSONObject {
        if (type.isBlank()) throw Fail(400, "type_required")
        val signal = JSONObject().put("type", type).put("payload", payload).put("fromUserId", userId).put("createdAt", now())
        call.signals.add(signal)
        emit(listOf(peerOf(call, userId)), "call.$type", JSONObject().put("callId", call.id).put("call", callJson(call)).put("signal", signal))
        return signal
    }

    private fun addedItem(vault: Vault, item: VaultItem): JSONObject {
        vault.items.add(item)
        vault.updatedAt = item.createdAt
        return JSONObject().put("item", vaultItemJson(item))
    }

    private fun kindOf(contentType: String): String = when {
        contentType.startsWith("image/") -> "image"
        contentType.startsWith("audio/") -> "audio"
        contentType.startsWith("video/") -> "video"
        else -> "file"
    }

    // ---------- JSON the app reads ----------

    private fun userJson(account: Account): JSONObject = JSONObject()
        .put("id", account.id).put("handle", account.handle).put("vaskId", account.vaskId).put("displayName", account.displayName)
        .put("role", "user").put("avatarUrl", account.avatarUrl).put("nodePreference", account.nodePreference)
        .put("isBot", false).put("createdAt", account.createdAt)

    private fun deviceJson(device: Device): JSONObject = JSONObject()
        .put("id", device.id).put("userId", device.userId).put("platform", device.platform).put("deviceName", device.name)
        .put("publicIdentityKey", device.publicIdentityKey).put("keyAlgorithm", device.keyAlgorithm).put("keyVersion", device.keyVersion)
        .put("keyCreatedAt", device.keyCreatedAt).put("createdAt", device.createdAt)

    private fun inviteJson(invite: Invite): JSONObject = JSONObject()
        .put("id", invite.id).put("code", invite.code).put("status", inviteStatus(invite)).put("created_at", invite.createdAt)
        .put("expires_at", invite.expiresAt).put("used_at", invite.usedAt).put("revoked_at", invite.revokedAt)
        .put("invited_user", invite.usedBy?.let { accounts[it] }?.let {
            JSONObject().put("id", it.id).put("handle", it.handle).put("display_name", it.displayName).put("vask_id", it.vaskId)
        })

    private fun contactJson(contact: Contact): JSONObject {
        val user = accounts.getValue(contact.targetUserId)
        return JSONObject()
            .put("id", contact.id).put("targetUserId", user.id).put("displayName", user.displayName).put("handle", user.handle)
            .put("vaskId", user.vaskId).put("avatarUrl", user.avatarUrl).put("nodePreference", user.nodePreference)
            .put("isBot", false).put("createdAt", contact.createdAt).put("user", userJson(user))
    }

    private fun chatJson(chat: Chat, viewerId: String): JSONObject {
        val contact = contactOf(viewerId, chat.userIds.first { it != viewerId })
        val unread = messages.values.count { it.conversationId == chat.id && it.authorId != viewerId && it.deletedAt == null && viewerId !in it.readBy }
        return JSONObject()
            .put("id", chat.id).put("contactId", contact.id).put("createdAt", chat.createdAt).put("updatedAt", chat.updatedAt)
            .put("unreadCount", unread).put("contact", contactJson(contact))
    }

    private fun attachmentJson(attachment: Attachment): JSONObject = JSONObject()
        .put("id", attachment.id).put("fileName", attachment.blob.fileName).put("contentType", attachment.blob.contentType)
        .put("byteSize", attachment.blob.bytes.size).put("duration", attachment.duration)

    private fun reactionsJson(message: Message): JSONArray =
        JSONArray(message.reactions.map { (userId, emoji) -> JSONObject().put("userId", userId).put("emoji", emoji) })

    private fun replyJson(message: Message): JSONObject? {
        val reply = message.replyToMessageId?.let { messages[it] }?.takeIf { it.conversationId == message.conversationId } ?: return null
        return JSONObject()
            .put("id", reply.id).put("authorId", reply.authorId).put("authorName", accounts[reply.authorId]?.displayName)
            .put("kind", reply.kind).put("text", reply.text).put("deleted", reply.deletedAt != null)
            .put("encrypted", reply.payloadType == "encrypted").put("attachmentContentType", reply.attachment?.blob?.contentType)
            .put("attachmentFileName", reply.attachment?.blob?.fileName).put("duration", reply.duration)
    }

    private fun receiptJson(message: Message): JSONObject {
        val readAt = message.readBy.values.firstOrNull()
        val deliveredAt = message.deliveredTo.values.firstOrNull()
        return JSONObject().put("messageId", message.id).put("chatId", message.conversationId)
            .put("status", if (readAt != null) "read" else if (deliveredAt != null) "delivered" else "sent")
            .put("deliveredAt", deliveredAt).put("readAt", readAt)
    }

    private fun messageJson(message: Message): JSONObject = JSONObject()
        .put("id", message.id).put("chatId", message.conversationId).put("authorId", message.authorId).put("kind", message.kind)
        .put("payloadType", message.payloadType).put("text", message.text).put("encryptedPayload", message.encrypted)
        .put("payload", message.payload).put("attachments", message.attachment?.let { JSONArray().put(attachmentJson(it)) })
        .put("duration", message.duration).put("replyToMessageId", message.replyToMessageId).put("replyTo", replyJson(message))
        .put("reactions", reactionsJson(message)).put("status", receiptJson(message).optString("status"))
        .put("editedAt", message.editedAt).put("deletedAt", message.deletedAt).put("pinnedAt", message.pinnedAt)
        .put("createdAt", message.createdAt)

    private fun groupMessageJson(message: Message): JSONObject = JSONObject()
        .put("id", message.id).put("groupChatId", message.conversationId).put("authorId", message.authorId)
        .put("author", accounts[message.authorId]?.let(::userJson)).put("kind", message.kind).put("text", message.text)
        .put("payload", message.payload).put("attachmentId", message.attachment?.id)
        .put("attachmentContentType", message.attachment?.blob?.contentType).put("attachmentFileName", message.attachment?.blob?.fileName)
        .put("attachmentSizeBytes", message.attachment?.blob?.bytes?.size).put("duration", message.duration)
        .put("replyToMessageId", message.replyToMessageId).put("replyTo", replyJson(message))
        .put("reactions", reactionsJson(message)).put("deliveredAt", message.createdAt).put("pinnedAt", message.pinnedAt)
        .put("deletedAt", message.deletedAt).put("createdAt", message.createdAt).put("updatedAt", message.changedAt)

    private fun groupJson(group: Group): JSONObject {
        val last = messages.values.lastOrNull { it.group && it.conversationId == group.id }
        val active = groupCalls.values.firstOrNull { it.groupId == group.id && it.status == "active" }
        return JSONObject()
            .put("id", group.id).put("title", group.title).put("createdBy", group.createdBy).put("avatarUrl", group.avatarUrl)
            .put("members", JSONArray(group.members.values.map { member ->
                JSONObject().put("id", member.id).put("userId", member.userId).put("role", member.role).put("joinedAt", member.joinedAt)
                    .put("user", accounts[member.userId]?.let(::userJson))
            }))
            .put("lastMessage", last?.let(::groupMessageJson)).put("activeCall", active?.let(::groupCallJson))
            .put("createdAt", group.createdAt).put("updatedAt", group.updatedAt)
    }

    private fun groupCallJson(call: GroupCall): JSONObject = JSONObject()
        .put("id", call.id).put("groupChatId", call.groupId).put("startedBy", call.startedBy).put("mediaType", call.mediaType)
        .put("status", call.status).put("starter", accounts[call.startedBy]?.let(::userJson))
        .put("participants", JSONArray(call.participants.map { p ->
            JSONObject().put("id", p.id).put("userId", p.userId).put("joinedAt", p.joinedAt).put("leftAt", p.leftAt)
                .put("user", accounts[p.userId]?.let(::userJson))
        }))
        .put("startedAt", call.startedAt).put("endedAt", call.endedAt)

    private fun callJson(call: VoiceCall): JSONObject {
        fun party(userId: String) = accounts[userId]?.let { JSONObject().put("id", it.id).put("displayName", it.displayName).put("handle", it.handle) }
        return JSONObject()
            .put("id", call.id).put("callerUserId", call.callerId).put("calleeUserId", call.calleeId).put("mediaType", call.mediaType)
            .put("status", call.status).put("caller", party(call.callerId)).put("callee", party(call.calleeId))
            .put("startedAt", call.startedAt).put("endedAt", call.endedAt).put("createdAt", call.createdAt)
    }

    private fun vaultItemJson(item: VaultItem): JSONObject = JSONObject()
        .put("id", item.id).put("vaultId", item.vaultId).put("kind", item.kind).put("text", item.text)
        .put("attachments", item.attachment?.let { JSONArray().put(attachmentJson(it)) }).put("createdAt", item.createdAt).put("pinnedAt", item.pinnedAt)

    private fun vaultJson(vault: Vault): JSONObject = JSONObject()
        .put("id", vault.id).put("title", vault.title).put("icon", vault.icon).put("color", vault.color)
        .put("itemCount", vault.items.size).put("pinnedCount", vault.items.count { it.pinnedAt != null })
        .put("latestItem", vault.items.lastOrNull()?.let(::vaultItemJson)).put("createdAt", vault.createdAt).put("updatedAt", vault.updatedAt)

    private companion object {
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val CODE_CHARS = ('A'..'Z') + ('2'..'9')
    }
}
