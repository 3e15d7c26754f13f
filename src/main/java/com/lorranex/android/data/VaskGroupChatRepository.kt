/*
 * Wraps the group-chat and group-call endpoints of the backend as blocking calls that each take
 * the caller's bearer token. Most methods send one request through
 * VaskBackendClient.authenticatedJson, pick one nested object such as "group", "message" or "call"
 * out of the reply, and map it with the toGroupChat/toGroupMessage/toGroupCall converters.
 * Single-object writes throw IllegalStateException through error() when that object is missing or
 * can't be parsed. fetchGroup and the leave methods return null instead, and the list fetchers
 * return an empty list. downloadGroupAvatar is the one path that uses HttpURLConnection directly,
 * and it keeps a file cache in a caller-supplied directory.
 */
package com.lorranex.android.data

import android.net.Uri
import com.lorranex.android.network.VaskBackendClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class VaskGroupChatRepository(
    private val backendClient: VaskBackendClient
) {
    /**
     * An absent "items" array gives an empty list rather than an error, so an empty list doesn't
     * tell the caller whether the reply was malformed.
     */
    fun fetchGroups(token: String): List<VaskGroupChat> =
        backendClient.authenticatedJson("groups", "GET", token)
            .optJSONArray("items")
            ?.toGroupChatList()
            .orEmpty()

    /**
     * Returns null when the reply has no parseable "group" object; the other single-group methods
     * throw in that case.
     */
    fun fetchGroup(token: String, groupId: String): VaskGroupChat? =
        backendClient.authenticatedJson("groups/$groupId", "GET", token)
            .optJSONObject("group")?.toGroupChatOrNull()

    /**
     * The member ids are sent as a JSON array exactly as given; this method neither removes
     * duplicates nor adds the caller.
     */
    fun createGroup(
        token: String,
        title: String,
        memberUserIds: List<String>
    ): VaskGroupChat {
        val body = JSONObject()
            .put("title", title)
            .put("memberUserIds", JSONArray(memberUserIds))
        return backendClient.authenticatedJson("groups", "POST", token, body)
            .optJSONObject("group")
            ?.toGroupChatOrNull()
            ?: error("Malformed group response")
    }

    /**
     * PATCH sends only the title, so other group fields are left for the server to keep.
     */
    fun renameGroup(token: String, groupId: String, title: String): VaskGroupChat =
        backendClient.authenticatedJson(
            "groups/$groupId",
            "PATCH",
            token,
            JSONObject().put("title", title)
        )
            .optJSONObject("group")
            ?.toGroupChatOrNull()
            ?: error("Malformed group response")

    /**
     * The multipart upload is delegated to the client; only the reply is parsed here, with the
     * same "group" handling as the other writes.
     */
    fun uploadAvatar(token: String, groupId: String, file: File): VaskGroupChat =
        backendClient.uploadGroupAvatar(token, groupId, file)
            .optJSONObject("group")
            ?.toGroupChatOrNull()
            ?: error("Malformed group response")

    fun downloadGroupAvatar(
        token: String,
        groupId: String,
        avatarUrl: String,
        destDir: File
    ): String? {
        // Absolute http/https URLs are used as they are; any other value is treated as a path and
        // joined onto the backend base URL with a slash.
        val fullUrl = if (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://")) {
            avatarUrl
        } else {
            "${backendClient.baseUrl().trimEnd(*charArrayOf())}/${avatarUrl.trimStart(*charArrayOf())}"
        }
        val ext = when {
            avatarUrl.contains(".png", ignoreCase = true) -> "png"
            avatarUrl.contains("", ignoreCase = true) -> ""
            else -> "jpg"
        }
        // The cache file name comes from a SHA-256 digest of "groupId:avatarUrl", cut to 24
        // characters. The same group and URL always give the same file, while a new avatar URL
        // gives a new file.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$groupId:$avatarUrl".toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
            .take(24)
        val file = File(destDir, "$key.$ext")
        // On a cache hit the method returns at once and makes no network request.
        if (file.exists()) return Uri.fromFile(file).toString()
        // runCatching turns any exception, whether a bad URL, an I/O error or a timeout, into a
        // null result.
        return runCatching {
            destDir.mkdirs()
            val url = URL(fullUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // The bearer token is attached only when the URL has the backend's scheme, host and
            // port, so it isn't sent to other hosts that serve absolute avatar URLs.
            if (isBackendOrigin(url)) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            try {
                // This return is non-local: it leaves downloadGroupAvatar with null for any
                // non-2xx status, and the finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                // Both streams are closed by use() even if the copy throws.
                connection.inputStream.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
                Uri.fromFile(file).toString()
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun isBackendOrigin(url: URL): Boolean {
        // If the base URL can't be parsed, no URL counts as the backend, so no token is sent.
        val base = runCatching { URL(backendClient.baseUrl()) }.getOrNull() ?: return false
        // URL.port is -1 when the URL gives no explicit port, so the protocol's default port is
        // used for the comparison.
        val urlPort = if (url.port == -1) url.defaultPort else url.port
        val basePort = if (base.port == -1) base.defaultPort else base.port
        return url.protocol.equals(base.protocol, ignoreCase = true) &&
            url.host.equals(base.host, ignoreCase = true) &&
            urlPort == basePort
    }

    /**
     * The user ids go in one request body; the server's updated group is returned.
     */
    fun addMembers(token: String, groupId: String, userIds: List<String>): VaskGroupChat =
        backendClient.authenticatedJson(
            "groups/$groupId/members",
            "POST",
            token,
            JSONObject().put("userIds", JSONArray(userIds))
        )
            .optJSONObject("group")
            ?.toGroupChatOrNull()
            ?: error("Malformed group response")

    /**
     * The user id is placed in the path, and DELETE has no body.
     */
    fun removeMember(token: String, groupId: String, userId: String): VaskGroupChat =
        backendClient.authenticatedJson("groups/$groupId/members/$userId", "DELETE", token)
            .optJSONObject("group")
            ?.toGroupChatOrNull()
            ?: error("Malformed group response")

    /**
     * pinned=false unpins through the same POST endpoint; the updated message comes back from the
     * "message" object.
     */
    fun setGroupMessagePin(
        token: String,
        groupId: String,
        messageId: String,
        pinned: Boolean
    ): com.lorranex.android.data.VaskGroupMessage =
        backendClient.authenticatedJson(
            "groups/$groupId/messages/$messageId/pin",
            "POST",
            token,
            JSONObject().put("pinned", pinned)
        )
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group pin response")

    /**
     * Returns (userId, label) pairs. Entries that aren't objects or have a blank id are dropped,
     * and a missing "readers" array gives an empty list.
     */
    fun fetchGroupMessageReaders(
        token: String,
        groupId: String,
        messageId: String
    ): List<Pair<String, String>> {
        val arr = backendClient
            .authenticatedJson("groups/$groupId/messages/$messageId/readers", "GET", token)
            .optJSONArray("readers") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val uid = o.optString("").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The label is the display name, falling back to the handle when that is blank; it can
            // still be blank if both are blank.
            val label = o.optString("displayName").ifBlank { o.optString("handle") }
            uid to label
        }
    }

    /**
     * Fetches the message list with no paging parameters, so it returns whatever the server's
     * default page holds.
     */
    fun fetchGroupMessages(token: String, groupId: String): List<VaskGroupMessage> =
        backendClient.authenticatedJson("groups/$groupId/messages", "GET", token)
            .optJSONArray("items")
            ?.toGroupMessageList()
            .orEmpty()

    fun sendGroupMessage(
        token: String,
        groupId: String,
        text: String,
        replyToMessageId: String? = null
    ): VaskGroupMessage {
        val body = JSONObject().put("text", text)
        // The reply key is added only when a reply target is given, so plain messages leave it out
        // instead of sending null.
        if (replyToMessageId != null) {
            body.put("replyToMessageId", replyToMessageId)
        }
        return backendClient.authenticatedJson("groups/$groupId/messages", "POST", token, body)
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group message response")
    }

    /**
     * Checklist items are sent as plain strings; ids are presumably assigned by the server and
     * used later by toggleGroupChecklistItem.
     */
    fun createGroupChecklist(
        token: String,
        groupId: String,
        title: String,
        items: List<String>
    ): VaskGroupMessage {
        val body = JSONObject()
            .put("title", title)
            .put("items", JSONArray(items))
        return backendClient.authenticatedJson("groups/$groupId/checklist", "POST", token, body)
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group checklist response")
    }

    /**
     * PATCH changes one item's checked state, while updateGroupChecklist uses PUT on the same path
     * to replace the title and all items.
     */
    fun toggleGroupChecklistItem(
        token: String,
        groupId: String,
        messageId: String,
        itemId: String,
        checked: Boolean
    ): VaskGroupMessage {
        val body = JSONObject().put("itemId", itemId).put("checked", checked)
        return backendClient
            .authenticatedJson("groups/$groupId/messages/$messageId/checklist", "PATCH", token, body)
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group checklist response")
    }

    /**
     * A null emoji is sent as an explicit JSON null, because org.json's put with a null value
     * removes the key rather than sending it.
     */
    fun toggleGroupReaction(
        token: String,
        groupId: String,
        messageId: String,
        emoji: String?
    ): VaskGroupMessage {
        return backendClient
            .authenticatedJson(
                "groups/$groupId/messages/$messageId/reaction",
                "PATCH",
                token,
                JSONObject().put("", emoji ?: JSONObject.NULL)
            )
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group reaction response")
    }

    /**
     * Items are passed through as JSON objects the caller has built, so their fields must match
     * what the server expects.
     */
    fun updateGroupChecklist(
        token: String,
        groupId: String,
        messageId: String,
        title: String,
        items: List<JSONObject>
    ): VaskGroupMessage {
        val body = JSONObject()
            .put("title", title)
            .put("items", JSONArray(items))
        return backendClient
            .authenticatedJson("groups/$groupId/messages/$messageId/checklist", "PUT", token, body)
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group checklist response")
    }

    /**
     * Deletion returns the message object the server sends back, not Unit, and throws if that
     * object is missing.
     */
    fun deleteGroupMessage(
        token: String,
        groupId: String,
        messageId: String
    ): VaskGroupMessage {
        return backendClient
            .authenticatedJson("groups/$groupId/messages/$messageId", "DELETE", token)
            .optJSONObject("message")
            ?.toGroupMessageOrNull()
            ?: error("Malformed group delete response")
    }

    /**
     * Starts a call bound to a group; mediaType is sent as given, without any check here.
     */
    fun startGroupCall(
        token: String,
        groupId: String,
        mediaType: String
    ): VaskGroupCall =
        backendClient
            .authenticatedJson(
                "groups/$groupId/calls",
                "POST",
                token,
                JSONObject().put("mediaType", mediaType)
            )
            .optJSONObject("call")
            ?.toGroupCallOrNull()
            ?: error("Malformed group call response")

    /**
     * Joining returns the call together with the LiveKit connection details and the server clock.
     */
    fun joinGroupCall(
        token: String,
        groupId: String,
        callId: String
    ): VaskGroupCallJoinResult {
        val response = backendClient.authenticatedJson(
            "groups/$groupId/calls/$callId/join",
            "POST",
            token
        )
        val call = response.optJSONObject("call")?.toGroupCallOrNull()
            ?: error("Malformed group call response")
        // A missing "livekit" object gives empty url and token strings instead of an error, so
        // callers must check them before connecting.
        val livekitObj = response.optJSONObject("livekit")
        val livekit = VaskLiveKitJoin(
            url = livekitObj?.optString("url").orEmpty(),
            token = livekitObj?.optString("token").orEmpty(),
            expiresInSeconds = livekitObj?.optInt("expiresInSeconds", -1)?.takeIf { it >= 0 }
        )
        // serverTime must be an ISO-8601 instant and is converted to epoch milliseconds; a missing
        // or malformed value gives null.
        val serverTime = runCatching {
            Instant.parse(response.optString("serverTime", "")).toEpochMilli()
        }.getOrNull()
        return VaskGroupCallJoinResult(call, livekit, serverTime)
    }

    /**
     * Leaving returns null instead of throwing when the reply holds no parseable call.
     */
    fun leaveGroupCall(token: String, groupId: String, callId: String): VaskGroupCall? =
        backendClient
            .authenticatedJson("groups/$groupId/calls/$callId/leave", "POST", token)
            .optJSONObject("call")
            ?.toGroupCallOrNull()

    /**
     * Ad-hoc calls have no group, so members are listed in the body and the group-calls endpoint
     * is used.
     */
    fun startAdhocGroupCall(token: String, memberUserIds: List<String>, mediaType: String): VaskGroupCall {
        val body = JSONObject()
            .put("memberUserIds", JSONArray(memberUserIds))
            .put("mediaType", mediaType)
        return backendClient
            .authenticatedJson("group-calls", "POST", token, body)
            .optJSONObject("call")
            ?.toGroupCallOrNull()
            ?: error("Malformed ad-hoc group call response")
    }

    /**
     * Adds participants to an existing ad-hoc call and returns the updated call.
     */
    fun inviteToAdhocCall(token: String, callId: String, memberUserIds: List<String>): VaskGroupCall =
        backendClient
            .authenticatedJson(
                "group-calls/$callId/participants",
                "POST",
                token,
                JSONObject().put("memberUserIds", JSONArray(memberUserIds))
            )
            .optJSONObject("call")
            ?.toGroupCallOrNull()
            ?: error("Malformed ad-hoc group call response")

    /**
     * Same reply handling as joinGroupCall, but keyed only by call id.
     */
    fun joinAdhocGroupCall(token: String, callId: String): VaskGroupCallJoinResult {
        val response = backendClient.authenticatedJson(
            "group-calls/$callId/join",
            "POST",
            token
        )
        val call = response.optJSONObject("call")?.toGroupCallOrNull()
            ?: error("Malformed ad-hoc group call response")
        val livekitObj = response.optJSONObject("livekit")
        val livekit = VaskLiveKitJoin(
            url = livekitObj?.optString("url").orEmpty(),
            token = livekitObj?.optString("token").orEmpty(),
            expiresInSeconds = livekitObj?.optInt("expiresInSeconds", -1)?.takeIf { it >= 0 }
        )
        val serverTime = runCatching {
            Instant.parse(response.optString("serverTime", "")).toEpochMilli()
        }.getOrNull()
        return VaskGroupCallJoinResult(call, livekit, serverTime)
    }

    /**
     * Like leaveGroupCall, this returns null when the reply holds no parseable call.
     */
    fun leaveAdhocGroupCall(token: String, callId: String): VaskGroupCall? =
        backendClient
            .authenticatedJson("group-calls/$callId/leave", "POST", token)
            .optJSONObject("call")
            ?.toGroupCallOrNull()

    /** Calls from the group-calls listing, each with its group title if present. */
    fun fetchRoomHistory(token: String, limit: Int = 50): List<VaskRoomHistoryEntry> {
        // limit goes straight into the query string, with no clamping here.
        val response = backendClient.authenticatedJson(
            "group-calls?limit=$limit",
            "GET",
            token
        )
        val items = response.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { i ->
            val obj = items.optJSONObject(i) ?: return@mapNotNull null
            // Each item is parsed as a call itself, with groupTitle read as an extra field; items
            // that fail to parse are skipped.
            val call = obj.toGroupCallOrNull() ?: return@mapNotNull null
            VaskRoomHistoryEntry(call = call, groupTitle = obj.optStringOrNull("groupTitle"))
        }
    }

    /**
     * Filtering runs on the client after the limit is applied. With limit 50, 50 entries are
     * fetched and only the active ones with no groupChatId are kept, so fewer than 50 (possibly
     * none) can come back even when more exist.
     */
    fun fetchActiveAdhocCalls(token: String, limit: Int = 50): List<VaskGroupCall> =
        fetchRoomHistory(token, limit = limit)
            .map { it.call }
            .filter { it.groupChatId == null && it.isActive }

    /**
     * Unlike leave, ending a call throws if the reply holds no parseable call.
     */
    fun endGroupCall(token: String, groupId: String, callId: String): VaskGroupCall =
        backendClient
            .authenticatedJson("groups/$groupId/calls/$callId/end", "POST", token)
            .optJSONObject("call")
            ?.toGroupCallOrNull()
            ?: error("Malformed group call response")
}
