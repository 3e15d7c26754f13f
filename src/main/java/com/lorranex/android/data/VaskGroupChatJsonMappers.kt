/*
 * Turns server JSON into the group chat, member, user, message and call models. Every object
 * mapper rejects an object without a non-blank id, and the list mappers drop rejected entries. Any
 * other missing field falls back to a default, and a missing timestamp becomes the time of
 * parsing. There are two write paths. The compact string cache written by toGroupsCacheJson is
 * read back through toGroupsFromCacheJson and toGroupChatList. The per-object toCacheJson builders
 * keep more fields. optStringOrNull is shared by every reader, so absent, blank and "null" values
 * all come out as null.
 */
package com.lorranex.android.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A user without an id yields null. A nested user then just disappears: a member whose "user" has
 * no id is still kept, with user = null.
 */
fun JSONObject.toGroupUserOrNull(): VaskGroupUser? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskGroupUser(
        id = id,
        handle = optStringOrNull("handle"),
        vaskId = optStringOrNull("vaskId"),
        displayName = optString("displayName", "Unknown"),
        avatarUrl = optStringOrNull("avatarUrl"),
        isBot = optBoolean("isBot", false),
        botType = optStringOrNull("botType"),
    )
}

fun JSONObject.toGroupMemberOrNull(): VaskGroupMember? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskGroupMember(
        id = id,
        userId = optStringOrNull("userId"),
        role = optString("role", "member"),
        joinedAt = optString("joinedAt", Instant.now().toString()),
        leftAt = optStringOrNull("leftAt"),
        user = optJSONObject("user")?.toGroupUserOrNull(),
    )
}

fun JSONObject.toGroupMessageOrNull(): VaskGroupMessage? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    // A message with no group id is rejected outright. Every other field falls back to a default.
    val groupChatId = optString("groupChatId").takeIf { it.isNotBlank() } ?: return null
    val author = optJSONObject("author")?.toGroupUserOrNull()
    val replyJson = optJSONObject("replyTo")
    // The helper returns a pair. The second value is stored as checklistTitle.
    val (checklistItems, checklistText) = parseChecklistPayload()
    return VaskGroupMessage(
        id = id,
        groupChatId = groupChatId,
        authorId = optString("authorId", ""),
        kind = optString("kind", "text"),
        text = optStringOrNull("text"),
        author = author,
        deliveredAt = optStringOrNull("deliveredAt"),
        attachmentId = optStringOrNull("attachmentId"),
        attachmentContentType = optStringOrNull("attachmentContentType"),
        attachmentFileName = optStringOrNull("attachmentFileName"),
        attachmentSizeBytes = optInt("attachmentSizeBytes").takeIf { it != 0 },
        attachmentLocalUri = optStringOrNull("attachmentLocalUri"),
        duration = optInt("duration").takeIf { it != 0 },
        replyToMessageId = optStringOrNull("replyToMessageId"),
        replyTo = replyJson?.toReplySnapshotOrNull(),
        reactions = parseReactions(),
        checklistItems = checklistItems,
        checklistTitle = checklistText,
        deletedAt = optStringOrNull("deletedAt"),
        createdAt = optString("createdAt", Instant.now().toString()),
        updatedAt = optString("updatedAt", Instant.now().toString()),
    )
}

/**
 * Call participants follow the same id rule. Note the defaults: isMuted is false, but isVideoOn is
 * true when the key is absent.
 */
fun JSONObject.toGroupCallParticipantOrNull(): VaskGroupCallParticipant? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskGroupCallParticipant(
        id = id,
        userId = optStringOrNull("userId"),
        joinedAt = optString("joinedAt", Instant.now().toString()),
        leftAt = optStringOrNull("leftAt"),
        isMuted = optBoolean("isMuted", false),
        isVideoOn = optBoolean("isVideoOn", true),
        user = optJSONObject("user")?.toGroupUserOrNull(),
    )
}

/**
 * A missing participants array gives an empty list rather than null. Absent mediaType, status and
 * region default to "audio", "active" and "eu".
 */
fun JSONObject.toGroupCallOrNull(): VaskGroupCall? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskGroupCall(
        id = id,
        groupChatId = optStringOrNull("groupChatId"),
        startedBy = optString("startedBy", ""),
        mediaType = optString("mediaType", "audio"),
        status = optString("status", "active"),
        starter = optJSONObject("starter")?.toGroupUserOrNull(),
        participants = optJSONArray("participants")?.toGroupCallParticipantList() ?: emptyList(),
        startedAt = optString("startedAt", Instant.now().toString()),
        endedAt = optStringOrNull("endedAt"),
        region = optString("region", "eu"),
    )
}

/**
 * Nested objects are mapped with their own rules. A lastMessage without a groupChatId becomes null
 * while the chat itself is still kept.
 */
fun JSONObject.toGroupChatOrNull(): VaskGroupChat? {
    val id = optString("id").takeIf { it.isNotBlank() } ?: return null
    return VaskGroupChat(
        id = id,
        title = optString("title", "Group"),
        createdBy = optString("createdBy", ""),
        members = optJSONArray("members")?.toGroupMemberList() ?: emptyList(),
        lastMessage = optJSONObject("lastMessage")?.toGroupMessageOrNull(),
        activeCall = optJSONObject("activeCall")?.toGroupCallOrNull(),
        avatarUrl = optStringOrNull("avatarUrl"),
        avatarLocalUri = optStringOrNull("avatarLocalUri"),
        createdAt = optString("createdAt", Instant.now().toString()),
        updatedAt = optString("updatedAt", Instant.now().toString()),
    )
}

/**
 * Entries that are not objects, or have a blank id, are dropped, so the result can be shorter than
 * the array.
 */
fun JSONArray.toGroupChatList(): List<VaskGroupChat> =
    (0 until length()).mapNotNull { optJSONObject(it)?.toGroupChatOrNull() }

// Compact cache form: only the fields needed to render the group list.
fun List<VaskGroupChat>.toGroupsCacheJson(): String = JSONArray().apply {
    // Each chat keeps only its id, title, creator, avatars, timestamps, members and last message.
    // activeCall is not written, so every chat read back from this cache has activeCall = null.
    // Member leftAt is also not written, so it reads back as null.
    forEach { chat ->
        put(JSONObject().apply {
            put("id", chat.id)
            put("title", chat.title)
            put("createdBy", chat.createdBy)
            // Writing JSONObject.NULL keeps the key present. The reader's isNull check maps it
            // back to null.
            put("avatarUrl", chat.avatarUrl ?: JSONObject.NULL)
            put("avatarLocalUri", chat.avatarLocalUri ?: JSONObject.NULL)
            put("createdAt", chat.createdAt)
            put("updatedAt", chat.updatedAt)
            put("members", JSONArray().apply {
                chat.members.forEach { member ->
                    put(JSONObject().apply {
                        put("id", member.id)
                        put("userId", member.userId ?: JSONObject.NULL)
                        put("role", member.role)
                        put("joinedAt", member.joinedAt)
                        // A member without a user object gets no "user" key, so reading it back
                        // yields user = null.
                        member.user?.let { user ->
                            put("user", JSONObject().apply {
                                // Cached users keep only the id, name, handle and vaskId. On
                                // reading back, avatarUrl and botType are null and isBot falls
                                // back to false.
                                put("id", user.id)
                                put("displayName", user.displayName)
                                // org.json drops a key when put with a null value, so a null
                                // handle is simply absent in the cache.
                                put("handle", user.handle)
                                put("vaskId", user.vaskId)
                            })
                        }
                    })
                }
            })
            // A chat without a last message omits the key entirely. The reader then leaves
            // lastMessage null.
            chat.lastMessage?.let { message ->
                put("lastMessage", JSONObject().apply {
                    put("id", message.id)
                    put("groupChatId", message.groupChatId)
                    put("authorId", message.authorId)
                    put("kind", message.kind)
                    put("text", message.text ?: JSONObject.NULL)
                    put("deliveredAt", message.deliveredAt ?: JSONObject.NULL)
                    // Only the fields the list row needs are kept. Attachment id, reactions, reply
                    // and checklist data do not survive this round trip.
                    put("attachmentContentType", message.attachmentContentType ?: JSONObject.NULL)
                    // The last message stores no updatedAt. On reading back, toGroupMessageOrNull
                    // fills it with the time of reading.
                    put("createdAt", message.createdAt)
                    message.author?.let { author ->
                        put("author", JSONObject().apply {
                            put("id", author.id)
                            put("displayName", author.displayName)
                            put("handle", author.handle)
                            put("vaskId", author.vaskId)
                        })
                    }
                })
            }
        })
    }
}.toString()

/**
 * A corrupt or unreadable cache yields an empty list rather than an exception, so callers cannot
 * tell "no groups" from "bad cache".
 */
fun String.toGroupsFromCacheJson(): List<VaskGroupChat> =
    runCatching { JSONArray(this).toGroupChatList() }.getOrDefault(emptyList())

/**
 * Same dropping rule as toGroupChatList. Entries that are not objects, or that lack an id or
 * groupChatId, are skipped.
 */
fun JSONArray.toGroupMessageList(): List<VaskGroupMessage> =
    (0 until length()).mapNotNull { optJSONObject(it)?.toGroupMessageOrNull() }

fun JSONArray.toGroupMemberList(): List<VaskGroupMember> =
    (0 until length()).mapNotNull { optJSONObject(it)?.toGroupMemberOrNull() }

fun JSONArray.toGroupCallParticipantList(): List<VaskGroupCallParticipant> =
    (0 until length()).mapNotNull { optJSONObject(it)?.toGroupCallParticipantOrNull() }

/**
 * This is the fuller per-chat form. Each member goes through VaskGroupMember.toCacheJson, so
 * leftAt is kept. A null lastMessage or avatar removes that key, because org.json drops a key put
 * with null.
 */
@Throws(JSONException::class)
fun VaskGroupChat.toCacheJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("createdBy", createdBy)
    .put("members", JSONArray().apply { members.forEach { put(it.toCacheJson()) } })
    .put("lastMessage", lastMessage?.toJson())
    .put("avatarUrl", avatarUrl)
    .put("avatarLocalUri", avatarLocalUri)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)

/**
 * userId, leftAt and user are removed from the object when null. Reading the object back with
 * toGroupMemberOrNull then yields null for them again.
 */
@Throws(JSONException::class)
fun VaskGroupMember.toCacheJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("userId", userId)
    .put("role", role)
    .put("joinedAt", joinedAt)
    .put("leftAt", leftAt)
    .put("user", user?.toJson())

// Treats missing, blank and literal "null" values as absent.
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" && it != "NULL" }
