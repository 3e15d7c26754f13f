/*
 * Manages the realtime socket and dispatches its events. Connecting and reconnecting both require
 * a session token. Each incoming frame is parsed once and routed by its eventType to the
 * controller that owns that state. Most handlers are posted to mainHandler, while a few run on the
 * receiving thread. Peer typing labels live in peerTypingState with one expiry Runnable per chat.
 * syncAllMessages catches up through a background thread and hands its result back to the main
 * thread.
 */
package com.lorranex.android.data

import android.util.Log
import org.json.JSONObject

/**
 * Opens the realtime socket when a session exists and it is not already connected.
 */
internal fun VaskLocalDataStore.connectRealtimeIfNeeded() {
    // Without a session token nothing connects. The socket stays as it is, whether connected or
    // not.
    if (sessionToken() == null) return
    if (!realtimeClient.isConnected) realtimeClient.connect()
}

/**
 * Drops the socket and opens it again, so a new backend address or token takes effect.
 */
internal fun VaskLocalDataStore.reconnectRealtime() {
    // With the session gone, reconnecting would only fail, so the socket is closed instead.
    if (sessionToken() == null) {
        disconnectRealtime()
        return
    }
    realtimeClient.reconnect()
}

internal fun VaskLocalDataStore.disconnectRealtime() {
    realtimeClient.disconnect()
}

/**
 * Routes one realtime frame, `{"eventType": ..., "payload": {...}}`, to the controller that owns
 * its state. Unknown events are ignored.
 */
internal fun VaskLocalDataStore.handleRealtimeMessage(text: String) {
    // A frame that is not valid JSON is dropped without logging.
    val event = runCatching { JSONObject(text) }.getOrNull() ?: return
    val eventType = event.optString("eventType")
    val payload = event.optJSONObject("payload")
    Log.d("VaskRealtime", "[RECV] $eventType")
    // The first matching branch wins, so order matters. "call.translator.audio" must come before
    // the "call.translator." prefix, and both before the general "call." prefix. Otherwise
    // translated audio would reach the signalling handler.
    when {
        eventType == "chat.message.created" ->
            payload?.optJSONObject("message")?.let { messageController.decryptRealtimeMessage(it) }
        // payload can be null here and is passed on as is. The action string then becomes empty.
        eventType == "chat.message.updated" ->
            messageController.applyRealtimeMessageUpdate(payload, payload?.optString("action").orEmpty())
        eventType == "chat.message.reacted" -> messageController.applyRealtimeMessageUpdate(payload, "reaction")
        eventType == "chat.message.receipt" ->
            payload?.optJSONObject("receipt")?.toMessageReceiptOrNull()?.let { receipt ->
                mainHandler.post { messageController.applyMessageReceipt(receipt, fromRealtime = true) }
            }
        eventType == "chat.typing.started" || eventType == "chat.typing.stopped" ->
            payload?.optString("chatId")?.takeIf { it.isNotBlank() }?.let { chatId ->
                mainHandler.post { applyPeerTyping(chatId, eventType == "chat.typing.started") }
            }
        eventType == "chat.created" || eventType == "chat.updated" ->
            payload?.optJSONObject("chat")?.toChatOrNull()?.let { chat -> mainHandler.post { upsertChat(chat) } }
        eventType == "contact.created" || eventType == "contact.updated" ->
            payload?.optJSONObject("contact")?.toContactOrNull()?.let { contact -> mainHandler.post { upsertContact(contact) } }
        eventType == "user.profile.updated" ->
            payload?.optJSONObject("user")?.let { user -> mainHandler.post { contactController.applyRemoteProfileUpdate(user) } }
        eventType in setOf("call.incoming", "call.accepted", "call.declined", "call.ended", "call.failed") ->
            payload?.optJSONObject("call")?.toVoiceCallOrNull()?.let { call ->
                mainHandler.post { callController.handleRealtimeCall(eventType, call) }
            }
        // Call audio and translated audio are handed over directly on the receiving thread,
        // without posting to mainHandler.
        eventType == "call.audio" -> callController.handleRealtimeCallAudio(payload)
        eventType == "call.translator.audio" -> callController.translatorController.handleTranslatedAudio(payload)
        eventType.startsWith("call.translator.") ->
            mainHandler.post { callController.translatorController.handleTranslatorEvent(eventType, payload) }
        eventType.startsWith("call.") -> mainHandler.post { callController.handleRealtimeCallSignal(eventType, payload) }
        eventType.startsWith("group.") -> mainHandler.post {
            // A "group.call.*" event goes to the group call controller first. The group chat
            // controller then receives it too.
            if (eventType.startsWith("group.call.")) groupCallController.applyRealtimeEvent(eventType, payload)
            groupChatController.applyRealtimeEvent(eventType, payload)
        }
    }
}

/**
 * A peer's typing label stays for five seconds unless a newer event renews or stops it.
 */
private fun VaskLocalDataStore.applyPeerTyping(chatId: String, typing: Boolean) {
    // The old timer is cancelled first. Otherwise an earlier "started" timer could clear a label
    // that a newer event has just renewed.
    peerTypingExpiry.remove(chatId)?.let { mainHandler.removeCallbacks(it) }
    if (!typing) {
        peerTypingState.remove(chatId)
        return
    }
    // If the chat or its contact is unknown, the label is stored as an empty name rather than
    // skipped.
    val name = chat(chatId)?.let { contact(it.contactId)?.displayName }.orEmpty()
    peerTypingState[chatId] = name
    // The Runnable clears both maps, so an expired chat leaves no stale entry that a later call
    // would try to cancel.
    val expiry = Runnable { peerTypingState.remove(chatId); peerTypingExpiry.remove(chatId) }
    peerTypingExpiry[chatId] = expiry
    mainHandler.postDelayed(expiry, 5_000L)
}

/**
 * Fetches what arrived in every chat since the last global sync point, then reloads the chats that
 * had new messages, where they are decrypted. One sync runs at a time.
 */
internal fun VaskLocalDataStore.syncAllMessages() {
    val token = sessionToken() ?: return
    // Nothing runs until some earlier sync has set lastGlobalSyncAt.
    val since = lastGlobalSyncAt ?: return
    // The flag is set before the thread starts and cleared only in the posted block. A second call
    // in between returns at once.
    if (globalSyncInFlight) return
    globalSyncInFlight = true
    Thread {
        val result = runCatching { messageRepository.fetchAllMessagesSync(token, since, currentUserId = profile.value.id) }
            .getOrNull()
        mainHandler.post {
            globalSyncInFlight = false
            // On failure the sync point is left unchanged, so the next call fetches again from the
            // same time.
            if (result == null) return@post
            // A blank serverTime keeps the previous sync point, so the same window is fetched
            // again next time.
            result.serverTime.takeIf { it.isNotBlank() }?.let { lastGlobalSyncAt = it }
            // distinct reloads each chat once. For example, five new messages in two chats trigger
            // two forced loads.
            result.messages.map { it.chatId }.distinct().forEach { messageController.loadMessagesRemote(it, force = true) }
            saveAsync()
        }
    }.start()
}
