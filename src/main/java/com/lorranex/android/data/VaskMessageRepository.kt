/*
 * Wraps VaskBackendClient with the chat-message endpoints: paged and incremental fetching, posting
 * encrypted or plaintext text, receipts, reactions, edits, deletes, pins, checklists and book
 * attachments. Fetch methods take the JSON from authenticatedJson, hand its items array to
 * toMessages (or toMessagesLight for cross-chat sync) and pack the paging fields into a
 * MessageFetchResult. Write methods build a JSON body and return the backend's reply, or pass
 * their arguments straight to the client. The repository keeps no state besides the client, so
 * each call stands alone and needs the caller's token.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class VaskMessageRepository(
    private val backendClient: VaskBackendClient,
) {
    /**
     * Loads the latest page of a chat, fixed at 50 items; the user id, device keys, crypto service
     * and error text are passed on to toMessages to build each message.
     */
    fun fetchMessages(
        token: String,
        chatId: String,
        currentUserId: String,
        deviceKeys: List<DevicePublicKey>,
        cryptoService: AndroidVaskCryptoService,
        decryptErrorText: String,
    ): MessageFetchResult {
        val json = backendClient.authenticatedJson("chats/$chatId/messages?limit=50", "GET", token)
        val messages = json.optJSONArray("items")
            .toMessages(
                currentUserId = currentUserId,
                deviceKeys = deviceKeys,
                cryptoService = cryptoService,
                unableToDecryptText = decryptErrorText,
            )
        // When "oldestId" is missing, org.json's optString returns an empty string, and takeIf
        // turns that into null; hasMore likewise falls back to false when absent.
        return MessageFetchResult(
            messages = messages,
            serverTime = json.optString("serverTime"),
            hasMore = json.optBoolean("hasMore", false),
            oldestId = json.optString("oldestId").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Fetches up to 100 messages newer than since; the crypto arguments are optional here, so
     * callers may pass nulls and an empty key list straight to toMessages.
     */
    fun fetchMessagesSince(
        token: String,
        chatId: String,
        since: String,
        currentUserId: String? = null,
        deviceKeys: List<DevicePublicKey> = emptyList(),
        cryptoService: AndroidVaskCryptoService? = null,
        decryptErrorText: String = "Unable to decrypt message",
    ): MessageFetchResult {
        // since is URL-encoded as a query value, so a "+" in it is sent as %2B instead of being
        // read by the server as a space.
        val encodedSince = URLEncoder.encode(since, "UTF-8")
        val json = backendClient.authenticatedJson("chats/$chatId/messages?since=$encodedSince&limit=100", "GET", token)
        val messages = json.optJSONArray("items").toMessages(
            currentUserId = currentUserId,
            deviceKeys = deviceKeys,
            cryptoService = cryptoService,
            unableToDecryptText = decryptErrorText,
        )
        return MessageFetchResult(
            messages = messages,
            serverTime = json.optString("serverTime"),
            hasMore = json.optBoolean("hasMore", false),
            oldestId = json.optString("oldestId").takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Pages backwards from beforeId with a caller-chosen limit (default 50); beforeId and limit go
     * into the query as given.
     */
    fun fetchMessagesBefore(
        token: String,
        chatId: String,
        beforeId: String,
        limit: Int = 50,
        currentUserId: String? = null,
        deviceKeys: List<DevicePublicKey> = emptyList(),
        cryptoService: AndroidVaskCryptoService? = null,
        decryptErrorText: String = "Unable to decrypt message",
    ): MessageFetchResult {
        val json = backendClient.authenticatedJson("chats/$chatId/messages?before=$beforeId&limit=$limit", "GET", token)
        val messages = json.optJSONArray("items").toMessages(
            currentUserId = currentUserId,
            deviceKeys = deviceKeys,
            cryptoService = cryptoService,
            unableToDecryptText = decryptErrorText,
        )
        return MessageFetchResult(
            messages = messages,
            serverTime = json.optString("serverTime"),
            hasMore = json.optBoolean("hasMore", false),
            oldestId = json.optString("oldestId").takeIf { it.isNotEmpty() },
        )
    }

    /** Syncs new messages across all chats since a given time (lightweight, no decryption). */
    fun fetchAllMessagesSync(
        token: String,
        since: String,
        limit: Int = 500,
        currentUserId: String? = null,
    ): MessageFetchResult {
        // Encoded the same way as in fetchMessagesSince; this endpoint spans all chats, so no
        // chatId appears in the path.
        val encodedSince = URLEncoder.encode(since, "UTF-8")
        val json = backendClient.authenticatedJson("messages/sync?since=$encodedSince&limit=$limit", "GET", token)
        // toMessagesLight gets only currentUserId, with no device keys or crypto service.
        val messages = json.optJSONArray("items").toMessagesLight(
            currentUserId = currentUserId,
        )
        // oldestId is always null here, so sync results carry no backward paging cursor.
        return MessageFetchResult(
            messages = messages,
            serverTime = json.optString("serverTime"),
            hasMore = json.optBoolean("hasMore", false),
            oldestId = null,
        )
    }

    /**
     * This and the checklist and attachment calls below pass straight to backendClient and return
     * whatever it returns.
     */
    fun createChecklist(token: String, chatId: String, title: String, items: List<String>) =
        backendClient.createChecklist(token, chatId, title, items)

    fun toggleChecklistItem(token: String, chatId: String, messageId: String, itemId: String, checked: Boolean) =
        backendClient.toggleChecklistItem(token, chatId, messageId, itemId, checked)

    /**
     * A null emoji is sent as JSONObject.NULL because org.json's put with a plain null removes the
     * key, which would drop "emoji" from the body entirely.
     */
    fun toggleReaction(token: String, chatId: String, messageId: String, emoji: String?) =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages/$messageId/reaction",
            method = "PATCH",
            token = token,
            body = JSONObject().put("emoji", emoji ?: JSONObject.NULL),
        )

    fun acquireBookAttachment(
        token: String,
        chatId: String,
        messageId: String,
        sourceId: String,
        acquisitionId: String,
        format: String,
    ) = backendClient.acquireBookAttachment(token, chatId, messageId, sourceId, acquisitionId, format)

    fun updateChecklist(token: String, chatId: String, messageId: String, title: String, items: List<JSONObject>) =
        backendClient.updateChecklist(token, chatId, messageId, title, items)

    /**
     * Sends an already encrypted payload as a text message; each EncryptedMessagePayload field is
     * copied into the body, and baseUrlOverride is handed through to the client.
     */
    fun postEncryptedMessage(
        token: String,
        chatId: String,
        encrypted: EncryptedMessagePayload,
        replyToMessageId: String? = null,
        baseUrlOverride: String? = null,
    ): JSONObject =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("payloadType", "encrypted")
                .put("kind", "text")
                .put("encryptionVersion", encrypted.encryptionVersion)
                .put("algorithm", encrypted.algorithm)
                .put("senderDeviceId", encrypted.senderDeviceId)
                .put(
                    "recipientDeviceIds",
                    JSONArray().apply {
                        // Copies each recipient device id into the JSON array in list order.
                        encrypted.recipientDeviceIds.forEach(::put)
                    },
                )
                .put("keyId", encrypted.keyId)
                .put("nonce", encrypted.nonce)
                .put("ciphertext", encrypted.ciphertext)
                .apply {
                    // replyToMessageId is added only when present, so a top-level message has no
                    // such key rather than a null one; apply returns the same object so the chain
                    // keeps building it.
                    if (replyToMessageId != null) put("replyToMessageId", replyToMessageId)
                },
            baseUrlOverride = baseUrlOverride,
        )

    /**
     * Uses the same endpoint as postEncryptedMessage, but with payloadType "plaintext" and the
     * text sent as is.
     */
    fun postPlaintextMessage(
        token: String,
        chatId: String,
        text: String,
        replyToMessageId: String? = null,
        baseUrlOverride: String? = null,
    ): JSONObject =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("payloadType", "plaintext")
                .put("kind", "text")
                .put("text", text)
                .apply {
                    if (replyToMessageId != null) put("replyToMessageId", replyToMessageId)
                },
            baseUrlOverride = baseUrlOverride,
        )

    /**
     * Posts one batch of message ids flagged read or not, and maps the response's items array into
     * receipts through toMessageReceiptOrNull.
     */
    fun markMessageReceipts(
        token: String,
        chatId: String,
        messageIds: List<String>,
        read: Boolean,
    ): List<VaskMessageReceipt> =
        backendClient.authenticatedJson(
            path = "chats/$chatId/message-receipts",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("read", read)
                .put(
                    "messageIds",
                    JSONArray().apply {
                        messageIds.forEach(::put)
                    },
                ),
        ).optJSONArray("items").toListNotNull { item ->
            item.toMessageReceiptOrNull()
        }

    /**
     * The PATCH body carries only the new text, with no payloadType or encryption fields.
     */
    fun editMessage(token: String, chatId: String, messageId: String, text: String): JSONObject =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages/$messageId",
            method = "PATCH",
            token = token,
            body = JSONObject().put("text", text),
        )

    /**
     * Sends DELETE with no body and returns the backend's JSON reply.
     */
    fun deleteMessage(token: String, chatId: String, messageId: String): JSONObject =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages/$messageId",
            method = "DELETE",
            token = token,
        )

    /**
     * Pinning and unpinning share this POST; the pinned flag chooses which.
     */
    fun setPinMessage(token: String, chatId: String, messageId: String, pinned: Boolean): JSONObject =
        backendClient.authenticatedJson(
            path = "chats/$chatId/messages/$messageId/pin",
            method = "POST",
            token = token,
            body = JSONObject().put("pinned", pinned),
        )
}
