/*
 * Holds the in-memory messages of every chat, unread counts and per-chat paging cursors as Compose
 * state, and runs every message network call. Fetching, decrypting and posting run on plain
 * Threads; results come back through mainHandler.post, where the list is changed and saveAsync
 * persists it. Sends are local first: sendLocalText adds a "local-" row, and a later
 * sendTextRemote, retryMessage or retryPending given that id turns the row into the server copy or
 * marks it FAILED. Checklist and reaction toggles change the row at once and roll it back if the
 * request fails. Most steps also update lastMessageDiagnostics.
 */
package com.lorranex.android.chat

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.data.AndroidVaskCryptoService
import com.lorranex.android.data.DevicePublicKey
import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskMessageReceipt
import com.lorranex.android.data.VaskMessageRepository
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.VaskReactionOps
import com.lorranex.android.data.isBooksBotContact
import com.lorranex.android.data.isFoodBotContact
import com.lorranex.android.data.isNewsBotContact
import com.lorranex.android.data.isPlaceholderText
import com.lorranex.android.data.mergedWith
import com.lorranex.android.data.toMessageOrNull
import com.lorranex.android.data.withPreservedLocalState
import com.lorranex.android.diagnostics.AndroidMessageDiagnostics
import com.lorranex.android.network.VaskHttpException
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/** How long remotely loaded message data is treated as fresh, in milliseconds. */
private const val ANDROID_MESSAGE_REMOTE_DATA_FRESH_MS = 300_000L

/**
 * The constructor takes its data sources and side effects as functions. When tokenProvider returns
 * null, most operations stop early or report session_expired. attachmentBaseForChat defaults to a
 * lookup that gives null for every chat, and the four override hooks default to doing nothing.
 */
class VaskMessageController(
    private val context: Context,
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val currentUserId: () -> String,
    private val messageRepository: VaskMessageRepository,
    private val cryptoService: AndroidVaskCryptoService,
    private val fetchDeviceKeys: (chatId: String, token: String) -> List<DevicePublicKey>,
    private val ensureRegisteredDeviceKey: (token: String) -> String,
    private val chatProvider: (chatId: String) -> VaskChat?,
    private val contactProvider: (contactId: String) -> VaskContact?,
    private val loadChatsRemote: () -> Unit,
    private val updateChatTimestamp: (chatId: String, createdAt: String) -> Unit,
    private val saveAsync: () -> Unit,
    private val attachmentBaseForChat: (String) -> String? = VaskMessageControllerClosure,
    private val registerChecklistOverride: (messageId: String, itemId: String, checked: Boolean) -> Unit = { _, _, _ -> },
    private val clearChecklistOverride: (messageId: String, toggledItemId: String) -> Unit = { _, _ -> },
    private val registerReactionOverride: (messageId: String, emoji: String) -> Unit = { _, _ -> },
    private val clearReactionOverride: (messageId: String) -> Unit = {},
) {
    // One list for the messages of all chats, told apart by chatId; messagesFor filters and sorts
    // it per chat. Worker threads post to mainHandler before they change it.
    val messages = mutableStateListOf<VaskMessage>()
    // Unread count per chat. A chat with no entry counts as zero, and entries are removed rather
    // than set to 0.
    val unreadCounts = mutableStateMapOf<String, Int>()
    // Drives the spinner. loadMessagesRemote and loadMoreHistory return early while it is true.
    val messagesLoading = mutableStateOf(false)
    val messagesErrorRes = mutableStateOf<Int?>(null)
    // The boolean flags set in this class are only ever OR-ed with their old value or set to true.
    // A flag that has become true therefore stays true until clear() or a new send replaces the
    // whole object.
    var lastMessageDiagnostics = AndroidMessageDiagnostics()
        private set

    var currentlyActiveChatId: String? = null
        private set

    // Device key lists per chat, each with its fetch time. Only fetchDeviceKeysCached reads or
    // writes this map.
    private val deviceKeyCache = mutableMapOf<String, CachedKeys>()
    // Wall-clock time of the last completed loadMessagesRemote merge per chat, used for the
    // freshness check.
    private val lastMessagesLoadAtMs = mutableMapOf<String, Long>()
    // Chats that have already had one placeholder-healing full reload. add returns false the
    // second time, so healing runs at most once per chat for the life of this controller.
    private val placeholderHealedChats = mutableSetOf<String>()
    // serverTime from the last fetch of each chat, used as the since cursor of the next
    // incremental fetch.
    private val chatServerTimes = mutableMapOf<String, String>()
    // Together with chatOldestId, this is the cursor for loadMoreHistory. Only full fetches and
    // history pages write it.
    private val chatHasMore = mutableMapOf<String, Boolean>()
    private val chatOldestId = mutableMapOf<String, String?>()
    // Per-chat UI flags kept here so they outlive the chat screen. The getters below treat a
    // missing entry as false or null.
    private val chatInitialScrollDone = mutableMapOf<String, Boolean>()
    private val chatDividerCleared = mutableMapOf<String, Boolean>()
    private val chatDismissedPinId = mutableMapOf<String, String?>()

    // Resets to an empty state: messages, loading and error state, diagnostics, sync cursors, UI
    // flags, unread counts and the active chat.
    fun clear() {
        messages.clear()
        messagesLoading.value = false
        messagesErrorRes.value = null
        lastMessageDiagnostics = AndroidMessageDiagnostics()
        lastMessagesLoadAtMs.clear()
        chatServerTimes.clear()
        chatHasMore.clear()
        chatOldestId.clear()
        chatInitialScrollDone.clear()
        chatDividerCleared.clear()
        chatDismissedPinId.clear()
        unreadCounts.clear()
        currentlyActiveChatId = null
    }

    // Replaces the list with localMessages but keeps every "local-" row that is not in that list,
    // appended at the end, so an unsent message survives the reload. Unread counts for all chats
    // are then rebuilt.
    fun replaceLocal(localMessages: List<VaskMessage>) {
        val keptLocal = messages.filter { it.id.startsWith("local-") && localMessages.none { m -> m.id == it.id } }
        messages.clear()
        messages.addAll(localMessages)
        if (keptLocal.isNotEmpty()) messages.addAll(keptLocal)
        recomputeUnreadCounts()
    }

    // Sorts by createdAt with the comparator below, oldest first. sortedWith is stable, so rows
    // with equal timestamps keep their list order.
    fun messagesFor(chatId: String): List<VaskMessage> = messages.filter { it.chatId == chatId }
        .sortedWith(VaskMessageControllerMessagesForInlinedSortedByClosure<VaskMessage>())

    fun unreadCountFor(chatId: String): Int = unreadCounts[chatId] ?: 0

    // Opening a chat clears its unread entry; passing null only forgets the active chat.
    fun setActiveChat(chatId: String?) {
        currentlyActiveChatId = chatId
        chatId?.let { clearUnread(it, opened = true) }
    }

    // Called by the chat list after it draws. Each flag is OR-ed into the diagnostics, and the
    // unread total is summed from unreadCounts.
    fun noteChatListRendered(unreadVisible: Boolean, latestTimeVisible: Boolean, movedToTop: Boolean) {
        lastMessageDiagnostics = lastMessageDiagnostics.copy(
            chatListUnreadCountComputed = unreadCounts.values.sum(),
            chatListUnreadBadgeVisible = lastMessageDiagnostics.chatListUnreadBadgeVisible || unreadVisible,
            chatListLatestMessagePreviewUpdated = lastMessageDiagnostics.chatListLatestMessagePreviewUpdated || messages.isNotEmpty(),
            chatListLatestMessageTimeVisible = lastMessageDiagnostics.chatListLatestMessageTimeVisible || latestTimeVisible,
            chatListChatMovedToTop = lastMessageDiagnostics.chatListChatMovedToTop || movedToTop,
        )
    }

    fun noteChatScroll(
        openedAtLatest: Boolean = false,
        autoScrolledOnIncoming: Boolean = false,
        autoScrolledOnSend: Boolean = false,
        userWasNearBottom: Boolean = false,
        newMessagesIndicatorShown: Boolean = false,
    ) {
        lastMessageDiagnostics = lastMessageDiagnostics.copy(
            chatScrollOpenedAtLatest = lastMessageDiagnostics.chatScrollOpenedAtLatest || openedAtLatest,
            chatScrollAutoScrolledOnIncoming = lastMessageDiagnostics.chatScrollAutoScrolledOnIncoming || autoScrolledOnIncoming,
            chatScrollAutoScrolledOnSend = lastMessageDiagnostics.chatScrollAutoScrolledOnSend || autoScrolledOnSend,
            chatScrollUserWasNearBottom = lastMessageDiagnostics.chatScrollUserWasNearBottom || userWasNearBottom,
            chatScrollNewMessagesIndicatorShown = lastMessageDiagnostics.chatScrollNewMessagesIndicatorShown || newMessagesIndicatorShown,
        )
    }

    fun isChatInitialScrollDone(chatId: String): Boolean = chatInitialScrollDone[chatId] == true
    fun setChatInitialScrollDone(chatId: String) { chatInitialScrollDone[chatId] = true }
    fun isChatDividerCleared(chatId: String): Boolean = chatDividerCleared[chatId] == true
    fun setChatDividerCleared(chatId: String) { chatDividerCleared[chatId] = true }
    fun getChatDismissedPinId(chatId: String): String? = chatDismissedPinId[chatId]
    fun setChatDismissedPinId(chatId: String, messageId: String?) { chatDismissedPinId[chatId] = messageId }

    fun chatServerTime(chatId: String): String? = chatServerTimes[chatId]
    // A null time is ignored, so this setter never erases an existing cursor.
    fun setChatServerTime(chatId: String, time: String?) { if (time != null) chatServerTimes[chatId] = time }
    fun chatHasMoreItems(chatId: String): Boolean = chatHasMore[chatId] == true
    fun chatOldestMessageId(chatId: String): String? = chatOldestId[chatId]

    // putAll merges: keys that are already present are overwritten and all others stay. This takes
    // the same three maps that collectSyncState returns.
    fun restoreSyncState(serverTimes: Map<String, String>, hasMoreMap: Map<String, Boolean>, oldestIdMap: Map<String, String?>) {
        chatServerTimes.putAll(serverTimes)
        chatHasMore.putAll(hasMoreMap)
        chatOldestId.putAll(oldestIdMap)
    }

    fun collectSyncState(): Triple<Map<String, String>, Map<String, Boolean>, Map<String, String?>> {
        // toMap copies each map, so the caller's snapshot does not change with later fetches.
        return Triple(chatServerTimes.toMap(), chatHasMore.toMap(), chatOldestId.toMap())
    }

    // Loads one chat's messages in the background and merges them into the list. Unless force is
    // set, the fetch is skipped when the chat has cached rows loaded less than
    // ANDROID_MESSAGE_REMOTE_DATA_FRESH_MS ago. Example: last load at 1,000,000 ms and now
    // 1,200,000 gives 200,000 < 300,000, so it returns. With a since value it asks only for newer
    // messages; without one it fetches a full page and drops this chat's rows that the server did
    // not return.
    fun loadMessagesRemote(chatId: String, force: Boolean = false) {
        val token = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        val hasCached = messages.any { it.chatId == chatId }
        if (!force && hasCached) {
            val last = lastMessagesLoadAtMs[chatId] ?: 0L
            if (now - last < ANDROID_MESSAGE_REMOTE_DATA_FRESH_MS) return
        }
        // A cached placeholder-text row requests a full reload, but only the first time for this
        // chat, because add returns false afterwards.
        val placeholderHealRequested = messages.any { it.chatId == chatId && it.isPlaceholderText } && placeholderHealedChats.add(chatId)
        // Only one spinner-backed load runs at a time; a call made while one is in flight returns
        // here.
        if (messagesLoading.value) return
        // The spinner is shown only when the chat has nothing cached; a refresh over cached rows
        // runs silently.
        val showLoading = !hasCached
        if (!hasCached) messagesLoading.value = true
        messagesErrorRes.value = null
        lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = chatId, decodeStage = "history_started")
        Thread {
            val result = runCatching {
                // There is no cursor on force, on an empty cache or when healing placeholders, so
                // those cases run a full fetch.
                val cachedSince = if (force || !hasCached || placeholderHealRequested) null else chatServerTimes[chatId]
                val localMaxCreatedAt = if (placeholderHealRequested) null
                    else messages.filter { it.chatId == chatId }.mapNotNull { it.createdAt }.maxOrNull()
                // Uses the smaller of the server cursor and the newest local createdAt, compared
                // as strings. If only one exists, that one is used; if both are null, the
                // full-fetch branch runs.
                val sinceForQuery = listOfNotNull(cachedSince, localMaxCreatedAt).minOrNull()
                val fetchResult = if (sinceForQuery != null) {
                    // The incremental path fetches device keys fresh, while the full fetch below
                    // goes through the five-minute cache.
                    val deviceKeys = fetchDeviceKeys(chatId, token)
                    lastMessageDiagnostics = lastMessageDiagnostics.copy(recipientDeviceKeyCount = deviceKeys.size)
                    messageRepository.fetchMessagesSince(
                        token, chatId, sinceForQuery,
                        currentUserId(), deviceKeys, cryptoService,
                        context.getString(R.string.unable_to_decrypt_message),
                    )
                } else {
                    val deviceKeys = fetchDeviceKeysCached(chatId, token)
                    lastMessageDiagnostics = lastMessageDiagnostics.copy(recipientDeviceKeyCount = deviceKeys.size)
                    messageRepository.fetchMessages(
                        token, chatId, currentUserId(),
                        deviceKeys, cryptoService,
                        context.getString(R.string.unable_to_decrypt_message),
                    )
                }
                lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = chatId, decodeStage = "history_decoded", lastError = null)
                val decryptedMessages = fetchResult.messages
                val isIncremental = sinceForQuery != null
                // The merge is posted to the main thread, so the shared list is only changed
                // there.
                mainHandler.post {
                    val fetchedIds = decryptedMessages.map { it.id }.toSet()
                    // On a full fetch, every row of this chat whose id the server did not return
                    // is removed first, so the chat matches the server's page.
                    if (!isIncremental) {
                        messages.removeAll { it.chatId == chatId && it.id !in fetchedIds }
                    }
                    // Incoming rows are applied oldest first. A known id is merged with
                    // withPreservedLocalState from its current row and written back only if that
                    // changes it; a new id is appended.
                    decryptedMessages.sortedWith(VaskMessageControllerLoadMessagesRemoteLambdaLambdaLambdaInlinedSortedByClosure21x18x17x1<VaskMessage>()).forEach { incoming ->
                        val index = messages.indexOfFirst { it.id == incoming.id }
                        if (index >= 0) {
                            val merged = incoming.withPreservedLocalState(messages[index])
                            if (messages[index] != merged) {
                                messages[index] = merged
                            }
                        } else {
                            messages.add(incoming)
                        }
                    }
                    recomputeUnreadCounts(chatId)
                    updateReceiptDiagnostics(chatId, fromInitialFetch = true)
                    lastMessagesLoadAtMs[chatId] = System.currentTimeMillis()
                    // An empty serverTime keeps the old cursor.
                    if (fetchResult.serverTime.isNotEmpty()) chatServerTimes[chatId] = fetchResult.serverTime
                    // An incremental fetch's hasMore and oldestId speak of newer messages, so only a
                    // full fetch sets where older history resumes.
                    if (!isIncremental) {
                        chatHasMore[chatId] = fetchResult.hasMore
                        chatOldestId[chatId] = fetchResult.oldestId
                    }
                    // Persists the list, then sends delivered receipts for the contact messages
                    // this fetch brought in.
                    saveAsync()
                    markMessagesDelivered(chatId)
                }
            }
            val error = result.exceptionOrNull()
            // This runnable is posted after the merge runnable, so the handler runs the merge
            // first. It then sets the error and hides the spinner. Any exception thrown while
            // fetching or decrypting lands here as failed_to_load_messages.
            mainHandler.post {
                messagesErrorRes.value = if (error != null) {
                    lastMessageDiagnostics = lastMessageDiagnostics.copy(decodeStage = "history_failed", lastError = context.getString(R.string.failed_to_load_messages))
                    R.string.failed_to_load_messages
                } else null
                // Only the call that showed the spinner hides it.
                if (showLoading) messagesLoading.value = false
            }
        }.start()
    }

    // Loads one older page of 50 messages before the oldest known id. It does nothing without a
    // token, without a cursor from a full fetch, when the server has reported no more history, or
    // while another load runs.
    fun loadMoreHistory(chatId: String) {
        val token = tokenProvider() ?: return
        val oldestId = chatOldestId[chatId] ?: return
        if (!chatHasMoreItems(chatId)) return
        if (messagesLoading.value) return
        messagesLoading.value = true
        Thread {
            val result = runCatching {
                val deviceKeys = fetchDeviceKeys(chatId, token)
                val fetchResult = messageRepository.fetchMessagesBefore(
                    token, chatId, oldestId,
                    50, currentUserId(), deviceKeys,
                    cryptoService, context.getString(R.string.unable_to_decrypt_message),
                )
                mainHandler.post {
                    // Ids this chat already holds are skipped, so an overlapping page adds no
                    // duplicates. The page is appended unsorted because messagesFor does the
                    // sorting.
                    val existingIds = messages.filter { it.chatId == chatId }.map { it.id }.toSet()
                    val newMessages = fetchResult.messages.filter { it.id !in existingIds }
                    if (newMessages.isNotEmpty()) {
                        messages.addAll(newMessages)
                    }
                    // The cursor moves to this page's oldest message; a hasMore of false makes
                    // later calls return early.
                    chatHasMore[chatId] = fetchResult.hasMore
                    chatOldestId[chatId] = fetchResult.oldestId
                    saveAsync()
                }
            }
            val error = result.exceptionOrNull()
            mainHandler.post {
                messagesErrorRes.value = if (error != null) R.string.failed_to_load_messages else null
                messagesLoading.value = false
            }
        }.start()
    }

    // Adds or updates one message and adjusts its chat's unread count. An own message is first
    // matched against a LocalSent row with a different id but the same chat, kind and text. If one
    // is found, that row takes the new id and status in place and nothing is appended.
    fun appendMessage(message: VaskMessage) {
        if (message.sender == VaskMessageSender.Me) {
            val localIndex = messages.indexOfFirst {
                it.sender == VaskMessageSender.Me && it.id != message.id && it.chatId == message.chatId &&
                    it.kind == message.kind && it.status == VaskMessageStatus.LocalSent && it.text == message.text
            }
            if (localIndex >= 0) {
                messages[localIndex] = messages[localIndex].copy(id = message.id, status = message.status)
                updateReceiptDiagnostics(message.chatId)
                saveAsync()
                return
            }
        }
        val existing = messages.firstOrNull { it.id == message.id }
        // Otherwise any row with the same id is replaced by the new message, which carries that
        // row's preserved local state, and the result moves to the end of the list.
        val next = message.withPreservedLocalState(existing)
        messages.removeAll { it.id == next.id }
        messages.add(next)
        // The count grows by one only for a contact message that is not already Read and belongs
        // to a chat not on screen, e.g. 2 becomes 3. A message in the open chat clears the count
        // instead.
        if (message.sender == VaskMessageSender.Contact && currentlyActiveChatId != message.chatId && message.status != VaskMessageStatus.Read) {
            unreadCounts[message.chatId] = unreadCountFor(message.chatId) + 1
        } else if (currentlyActiveChatId == message.chatId) {
            clearUnread(message.chatId, opened = false)
        }
        updateReceiptDiagnostics(message.chatId)
        updateChatTimestamp(message.chatId, message.createdAt)
        lastMessageDiagnostics = lastMessageDiagnostics.copy(
            chatListUnreadCountComputed = unreadCounts.values.sum(),
            chatListUnreadBadgeVisible = lastMessageDiagnostics.chatListUnreadBadgeVisible || unreadCountFor(message.chatId) > 0,
            chatListLatestMessagePreviewUpdated = true,
            chatListLatestMessageTimeVisible = true,
            chatListChatMovedToTop = true,
        )
        saveAsync()
    }

    // Applies a delivery or read receipt to the matching message. The stored status is
    // current.status.mergedWith(receipt.status), not the receipt's status alone. An unknown
    // message id only records diagnostics.
    fun applyMessageReceipt(receipt: VaskMessageReceipt, fromRealtime: Boolean) {
        Log.d("VaskReceipt", "applyMessageReceipt: messageId=${receipt.messageId}, status=${receipt.status}, fromRealtime=$fromRealtime, messagesCount=${messages.size}")
        val index = messages.indexOfFirst { it.id == receipt.messageId }
        if (index < 0) {
            Log.d("VaskReceipt", "MESSAGE NOT FOUND: messageId=${receipt.messageId}, messagesCount=${messages.size}, knownIds=${messages.map { it.id }.takeLast(10)}")
            lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = receipt.chatId, messageReceiptRenderedState = receipt.status.diagnosticName, messageReceiptUpdatedFromRealtime = lastMessageDiagnostics.messageReceiptUpdatedFromRealtime || fromRealtime)
            return
        }
        val current = messages[index]
        val merged = current.status.mergedWith(receipt.status)
        Log.d("VaskReceipt", "Updating message: messageId=${receipt.messageId}, oldStatus=${current.status}, newStatus=$merged")
        messages[index] = current.copy(status = merged)
        Log.d("VaskReceipt", "Message updated successfully: messageId=${receipt.messageId}, finalStatus=${messages[index].status}")
        // Only a read receipt on a contact message can change unread counts, so only that case
        // recomputes them.
        if (current.sender == VaskMessageSender.Contact && receipt.status == VaskMessageStatus.Read) {
            recomputeUnreadCounts(receipt.chatId)
        }
        lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = receipt.chatId, messageReceiptRenderedState = messages[index].status.diagnosticName, messageReceiptUpdatedFromRealtime = lastMessageDiagnostics.messageReceiptUpdatedFromRealtime || fromRealtime)
        updateReceiptDiagnostics(receipt.chatId)
        saveAsync()
    }

    // Sends delivered receipts on a background thread for this chat's contact messages that are
    // neither Delivered nor Read. A failed request becomes an empty list and is dropped. Returned
    // receipts are applied on the main thread like any other receipt.
    fun markMessagesDelivered(chatId: String) {
        val token = tokenProvider() ?: return
        val deliveredMessageIds = messages.filter { it.chatId == chatId && it.sender == VaskMessageSender.Contact && it.status !in setOf(VaskMessageStatus.Read, VaskMessageStatus.Delivered) }.map { it.id }.distinct()
        if (deliveredMessageIds.isEmpty()) return
        Thread {
            val receipts = runCatching { messageRepository.markMessageReceipts(token, chatId, deliveredMessageIds, read = false) }.getOrDefault(emptyList())
            if (receipts.isEmpty()) return@Thread
            mainHandler.post { receipts.forEach { applyMessageReceipt(it, fromRealtime = false) } }
        }.start()
    }

    // Marks a chat's incoming messages read, locally and on the server, and records each stage in
    // diagnostics. Without a token, the local change still happens and no request is made.
    fun markMessagesRead(chatId: String) {
        val startedAt = Instant.now().toString()
        val token = tokenProvider() ?: run {
            markLocalMessagesRead(chatId)
            markMessagesReadDiag(startedAt, chatId, state = "no_token")
            return
        }
        clearUnread(chatId, opened = true)
        // The ids are collected before markLocalMessagesRead sets every one of them to Read. Taken
        // afterwards, the list would be empty and nothing would reach the server.
        val readMessageIds = messages.filter { it.chatId == chatId && it.sender == VaskMessageSender.Contact && it.status != VaskMessageStatus.Read }.map { it.id }.distinct()
        markLocalMessagesRead(chatId)
        if (readMessageIds.isEmpty()) {
            markMessagesReadDiag(startedAt, chatId, state = "empty", count = 0)
            return
        }
        markMessagesReadDiag(startedAt, chatId, state = "sending", count = readMessageIds.size)
        Thread {
            val result = runCatching { messageRepository.markMessageReceipts(token, chatId, readMessageIds, read = true) }
            val receipts = result.getOrDefault(emptyList())
            // A thrown request and an empty reply both count as failed here; the local Read state
            // stays in either case.
            if (receipts.isEmpty()) {
                markMessagesReadDiag(startedAt, chatId, state = "failed", error = result.exceptionOrNull()?.message, count = readMessageIds.size)
                return@Thread
            }
            markMessagesReadDiag(startedAt, chatId, state = "sent", count = readMessageIds.size)
            mainHandler.post { receipts.forEach { applyMessageReceipt(it, fromRealtime = false) } }
        }.start()
    }

    // A count of -1 is the default when no count applies, as in the no_token case.
    private fun markMessagesReadDiag(startedAt: String, chatId: String, state: String, error: String? = null, count: Int = -1) {
        lastMessageDiagnostics = lastMessageDiagnostics.copy(lastMarkReadAt = startedAt, lastMarkReadChatId = chatId, lastMarkReadUnreadCount = count, lastMarkReadSendStatus = state, lastMarkReadError = error)
    }

    // Sets every unread contact message of the chat to Read. Unread counts are rebuilt and the
    // list saved only if at least one row changed.
    private fun markLocalMessagesRead(chatId: String) {
        var changed = false
        for (index in messages.indices) {
            val message = messages[index]
            if (message.chatId == chatId && message.sender == VaskMessageSender.Contact && message.status != VaskMessageStatus.Read) {
                messages[index] = message.copy(status = VaskMessageStatus.Read)
                changed = true
            }
        }
        if (changed) {
            recomputeUnreadCounts(chatId)
            saveAsync()
        }
    }

    // Decodes a realtime message JSON on a background thread with the chat's device keys. Any
    // exception or a null decode drops the message. On the main thread the message is appended, a
    // contact message gets a delivered receipt, and an unknown chat id triggers a chat list
    // reload.
    fun decryptRealtimeMessage(messageJson: JSONObject) {
        val token = tokenProvider() ?: return
        Thread {
            val message = runCatching {
                val chatId = messageJson.optString("chatId")
                lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = chatId, decodeStage = "realtime_started")
                val deviceKeys = fetchDeviceKeys(chatId, token)
                lastMessageDiagnostics = lastMessageDiagnostics.copy(recipientDeviceKeyCount = deviceKeys.size)
                messageJson.toMessageOrNull(currentUserId(), deviceKeys, cryptoService, context.getString(R.string.unable_to_decrypt_message))
            }.getOrNull() ?: return@Thread
            lastMessageDiagnostics = lastMessageDiagnostics.copy(chatId = message.chatId, decodeStage = "realtime_decoded", lastError = null)
            mainHandler.post {
                appendMessage(message)
                if (message.sender == VaskMessageSender.Contact) markMessagesDelivered(message.chatId)
                if (chatProvider(message.chatId) == null) loadChatsRemote()
            }
        }.start()
    }

    // Returns the cached keys when they were fetched less than 300000 ms ago. Example: cached at
    // 10,000 and now 250,000 gives 240,000, so the cache is used. Otherwise the keys are fetched
    // and stored with the current time.
    private fun fetchDeviceKeysCached(chatId: String, token: String): List<DevicePublicKey> {
        val now = System.currentTimeMillis()
        val cached = deviceKeyCache[chatId]
        if (cached != null && (now - cached.fetchedAt) < 300000L) return cached.keys
        val keys = fetchDeviceKeys(chatId, token)
        deviceKeyCache[chatId] = CachedKeys(keys, now)
        return keys
    }

    // Shows typed text at once under a fresh "local-" id and returns that id so the remote send
    // can reconcile it. Blank input adds nothing and returns an empty string.
    fun sendLocalText(text: String, chatId: String, replyToMessageId: String? = null): String {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return ""
        val localId = "local-${UUID.randomUUID()}"
        appendMessage(
            VaskMessage(
                id = localId,
                chatId = chatId,
                kind = VaskMessageKind.Text,
                text = trimmed,
                replyToMessageId = replyToMessageId,
            ),
        )
        return localId
    }

    // Resends a message under its own id. The row's status goes back to LocalSent on the main
    // thread, then sendTextRemote replaces the row or marks it FAILED. No reply id is passed, and
    // the result callback is ignored.
    fun retryMessage(message: VaskMessage) {
        val chatId = message.chatId ?: return
        val text = message.text ?: return
        if (text.isBlank()) return
        mainHandler.post {
            val index = messages.indexOfFirst { it.id == message.id }
            if (index >= 0) {
                messages[index] = messages[index].copy(status = VaskMessageStatus.LocalSent)
            }
        }
        sendTextRemote(
            text = text,
            chatId = chatId,
            localMsgId = message.id,
        ) { _ -> }
    }

    // Resends every "local-" row that is not ServerAccepted and has a chat and non-blank text,
    // each on its own background send.
    fun retryPending() {
        val pending = messages.filter { msg ->
            msg.id.startsWith("local-") && msg.status != VaskMessageStatus.ServerAccepted
        }
        pending.forEach { msg ->
            val chatId = msg.chatId ?: return@forEach
            val text = msg.text ?: return@forEach
            if (text.isBlank()) return@forEach
            sendTextRemote(
                text = text,
                chatId = chatId,
                localMsgId = msg.id,
            ) { _ -> }
        }
    }

    // Creates a checklist message. Items are trimmed, empty ones dropped and at most 50 kept; the
    // title is trimmed and cut to 200 characters. With no items left, onResult gets null and no
    // request is made. A reply that parses is appended on the main thread.
    fun sendChecklist(chatId: String, title: String, items: List<String>, onResult: (Int?) -> Unit) {
        val trimmed = items.map { it.trim() }.filter { it.isNotEmpty() }.take(50)
        if (trimmed.isEmpty()) { onResult(null); return }
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        val safeTitle = title.trim().take(200)
        Thread {
            val errorRes = runCatching {
                val messageJson = messageRepository.createChecklist(token, chatId, safeTitle, trimmed).getJSONObject("message")
                val message = messageJson.toMessageOrNull(currentUserId(), emptyList(), null, context.getString(R.string.unable_to_decrypt_message))
                if (message == null) { R.string.failed_to_send_message } else { mainHandler.post { appendMessage(message); saveAsync() }; null }
            }.getOrNull()
            mainHandler.post { onResult(errorRes) }
        }.start()
    }

    // Asks the server to attach a book to an existing message and replaces that row with the
    // returned one. A thrown request reports failed_to_download_attachment; a reply that cannot be
    // parsed reports failed_to_send_message.
    fun acquireBook(chatId: String, messageId: String, sourceId: String, acquisitionId: String, format: String, onResult: (Int?) -> Unit) {
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        Thread {
            val errorRes = runCatching {
                val messageJson = messageRepository.acquireBookAttachment(token = token, chatId = chatId, messageId = messageId, sourceId = sourceId, acquisitionId = acquisitionId, format = format).getJSONObject("message")
                val updated = messageJson.toMessageOrNull(currentUserId(), emptyList(), null, context.getString(R.string.unable_to_decrypt_message))
                if (updated == null) R.string.failed_to_send_message
                else mainHandler.post { val idx = messages.indexOfFirst { it.id == updated.id }; if (idx >= 0) messages[idx] = updated; saveAsync() }.let { null }
            }.getOrElse { R.string.failed_to_download_attachment }
            mainHandler.post { onResult(errorRes) }
        }.start()
    }

    // Flips one checklist item optimistically, then syncs it with the server. The override hook is
    // registered before the local change and cleared after the reply has been handled.
    fun toggleChecklistItem(messageId: String, itemId: String, checked: Boolean) {
        val token = tokenProvider() ?: return
        val targetMessage = messages.firstOrNull { it.id == messageId } ?: return
        val chatId = targetMessage.chatId ?: return
        registerChecklistOverride(messageId, itemId, checked)
        // Snapshot of the items before the flip, kept for the rollback below.
        val previousItems = messages.firstOrNull { it.id == messageId }?.checklistItems
        mainHandler.post {
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                val current = messages[index]
                messages[index] = current.copy(checklistItems = current.checklistItems?.map { item ->
                    if (item.id == itemId) item.copy(checked = checked) else item
                })
                saveAsync()
            }
        }
        Thread {
            val response = runCatching { messageRepository.toggleChecklistItem(token, chatId, messageId, itemId, checked) }
                .getOrNull()
            val updated = response?.optJSONObject("message")?.toMessageOrNull(
                currentUserId = currentUserId(), deviceKeys = emptyList(),
                cryptoService = null, unableToDecryptText = context.getString(R.string.unable_to_decrypt_message),
            )
            mainHandler.post {
                // Server items win when present. If the request threw, the snapshot is restored. A
                // reply without parsable items keeps the optimistic state.
                val serverItems = updated?.checklistItems
                val index = messages.indexOfFirst { it.id == messageId }
                when {
                    serverItems != null -> {
                        if (index >= 0) {
                            messages[index] = messages[index].copy(checklistItems = serverItems)
                            saveAsync()
                        }
                    }
                    // Roll back the optimistic toggle only when the request itself failed
                    response == null && index >= 0 && previousItems != null -> {
                        messages[index] = messages[index].copy(checklistItems = previousItems)
                        saveAsync()
                    }
                }
                clearChecklistOverride(messageId, itemId)
            }
        }.start()
    }

    // Sets, changes or removes the user's own reaction optimistically, then sends the change with
    // one retry.
    fun toggleReaction(messageId: String, emoji: String) {
        val token = tokenProvider() ?: return
        val targetMessage = messages.firstOrNull { it.id == messageId } ?: return
        val chatId = targetMessage.chatId ?: return
        val viewerId = currentUserId()
        val previousOwnEmoji = messages.firstOrNull { it.id == messageId }?.reactions?.firstOrNull { it.userId == viewerId }?.emoji
        // Choosing the emoji already set removes it: with own emoji X, tapping X gives null and
        // tapping Y gives Y.
        val effectiveEmoji = if (previousOwnEmoji == emoji) null else emoji
        // A removal is registered with the override hook as an empty string.
        registerReactionOverride(messageId, effectiveEmoji ?: "")
        mainHandler.post {
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                val current = messages[index]
                messages[index] = current.copy(
                    reactions = VaskReactionOps.replacing(
                        current.reactions, userId = viewerId, emoji = effectiveEmoji,
                    ),
                )
                saveAsync()
            }
        }
        Thread {
            var updated: JSONObject? = null
            // Makes two attempts 400 ms apart; the first non-null reply ends the loop.
            for (attempt in 1..2) {
                updated = runCatching { messageRepository.toggleReaction(token, chatId, messageId, effectiveEmoji) }.getOrNull()
                if (updated != null) break
                if (attempt < 2) Thread.sleep(400L)
            }
            val message = updated?.optJSONObject("message")?.toMessageOrNull(
                currentUserId = currentUserId(), deviceKeys = emptyList(),
                cryptoService = null, unableToDecryptText = context.getString(R.string.unable_to_decrypt_message),
            )
            val succeeded = updated != null
            mainHandler.post {
                val index = messages.indexOfFirst { it.id == messageId }
                if (index >= 0) {
                    // On success the server's reaction list replaces the local one. After two
                    // failures only the user's own reaction is set back to the previous emoji, and
                    // other users' reactions stay as they are now.
                    messages[index] = if (succeeded) {
                        messages[index].copy(reactions = message?.reactions)
                    } else {
                        val current = messages[index]
                        messages[index].copy(
                            reactions = VaskReactionOps.replacing(
                                current.reactions, userId = viewerId, emoji = previousOwnEmoji,
                            ),
                        )
                    }
                    saveAsync()
                }
                clearReactionOverride(messageId)
            }
        }.start()
    }

    // Replaces a checklist's title and items on the server, then copies just those two fields into
    // the local row.
    fun updateChecklistRemote(messageId: String, chatId: String, title: String, items: List<JSONObject>, onResult: (Int?) -> Unit) {
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        Thread {
            val errorRes = runCatching {
                val updated = messageRepository.updateChecklist(token, chatId, messageId, title, items).getJSONObject("message")
                    .toMessageOrNull(currentUserId(), emptyList(), null, context.getString(R.string.unable_to_decrypt_message))
                if (updated == null) R.string.failed_to_send_message
                else mainHandler.post { val idx = messages.indexOfFirst { it.id == messageId }; if (idx >= 0) { val cur = messages[idx]; messages[idx] = cur.copy(checklistItems = updated.checklistItems, checklistTitle = updated.checklistTitle) }; saveAsync() }.let { null }
            }.getOrNull()
            mainHandler.post { onResult(errorRes) }
        }.start()
    }

    // Sends text to the server and reconciles it with the local row named by localMsgId. Bot chats
    // post plaintext; other chats encrypt for one recipient device. Any failure before or during
    // posting reports failed_to_send_message and marks the local row FAILED.
    fun sendTextRemote(text: String, chatId: String, replyToMessageId: String? = null, localMsgId: String? = null, onResult: (Int?) -> Unit) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            onResult(null)
            return
        }
        val token = tokenProvider() ?: run {
            // A new diagnostics object is built here rather than copied, so each send starts from
            // a clean record.
            lastMessageDiagnostics = AndroidMessageDiagnostics(chatId = chatId, encryptionStage = "not_started", postStatus = "not_started", decodeStage = "not_started", lastError = context.getString(R.string.session_expired))
            onResult(R.string.session_expired)
            return
        }
        val targetContact = chatProvider(chatId)?.contactId?.let { contactProvider(it) }
        lastMessageDiagnostics = AndroidMessageDiagnostics(chatId = chatId, peerUserId = targetContact?.targetUserId, peerHandle = targetContact?.handle, encryptionStage = "started", postStatus = "not_started", decodeStage = "not_started")
        Thread {
            val sendResult = runCatching {
                // A bot chat is recognised by the three bot-contact checks on the chat's contact.
                val isBotChat = targetContact?.isBooksBotContact == true || targetContact?.isFoodBotContact == true || targetContact?.isNewsBotContact == true
                if (isBotChat) {
                    val messageJson = messageRepository.postPlaintextMessage(token, chatId, trimmed, replyToMessageId = replyToMessageId, baseUrlOverride = attachmentBaseForChat(chatId)).getJSONObject("message")
                    val message = messageJson.toMessageOrNull(currentUserId(), emptyList(), cryptoService, context.getString(R.string.unable_to_decrypt_message))
                    if (message == null) return@runCatching R.string.failed_to_send_message
                    mainHandler.post {
                        // The local row takes the server id. If that id already sits at another
                        // index, for example from a realtime copy appended first, the copy is
                        // removed so only one row remains.
                        val localIndex = if (localMsgId != null) messages.indexOfFirst { it.id == localMsgId } else -1
                        if (localIndex >= 0) {
                            messages[localIndex] = messages[localIndex].copy(id = message.id, status = message.status)
                            val dupIndex = messages.indices.firstOrNull { i -> i != localIndex && messages[i].id == message.id }
                            if (dupIndex != null) messages.removeAt(dupIndex)
                        } else if (messages.none { it.id == message.id }) {
                            appendMessage(message)
                        }
                    }
                    return@runCatching null
                }

                // Registration comes first because its returned device id is excluded from the
                // recipients chosen below.
                val senderDeviceId = ensureRegisteredDeviceKey(token)
                val targetUserId = targetContact?.targetUserId
                lastMessageDiagnostics = lastMessageDiagnostics.copy(ownPublicKeyRegistered = "yes")
                val deviceKeys = fetchDeviceKeys(chatId, token)
                lastMessageDiagnostics = lastMessageDiagnostics.copy(recipientDeviceKeyCount = deviceKeys.count { it.deviceId != senderDeviceId })
                // Prefer the contact's own devices, then any other device, then a freshly fetched key list
                val recipient = (if (targetUserId != null) deviceKeys.filter { it.userId == targetUserId && it.deviceId != senderDeviceId }.sortedWith(VaskMessageControllerSendTextRemoteLambdaLambdaInlinedSortedByDescendingClosure117x111x1<DevicePublicKey>()) else emptyList())
                    .ifEmpty { deviceKeys.filter { it.deviceId != senderDeviceId }.sortedWith(VaskMessageControllerSendTextRemoteLambdaLambdaLambdaInlinedSortedByDescendingClosure117x111x103x1<DevicePublicKey>()) }
                    .firstOrNull()
                    ?: fetchDeviceKeys(chatId, token).filter { it.deviceId != senderDeviceId }.sortedWith(VaskMessageControllerSendTextRemoteLambdaLambdaLambdaInlinedSortedByDescendingClosure117x111x107x1<DevicePublicKey>()).firstOrNull()
                // No device other than the sender's was found in either list, so the send stops
                // without posting.
                if (recipient == null) {
                    lastMessageDiagnostics = lastMessageDiagnostics.copy(encryptionStage = "recipient_device_key_missing", lastError = context.getString(R.string.failed_to_send_message))
                    return@runCatching R.string.failed_to_send_message
                }
                // Encrypts for that single recipient key together with the sender's device id.
                val encrypted = cryptoService.encryptText(trimmed, recipient, senderDeviceId)
                lastMessageDiagnostics = lastMessageDiagnostics.copy(encryptionStage = "encrypted", postStatus = "posting")
                val messageJson = messageRepository.postEncryptedMessage(token, chatId, encrypted.encryptedPayload, replyToMessageId = replyToMessageId, baseUrlOverride = attachmentBaseForChat(chatId)).getJSONObject("message")
                val message = messageJson.toMessageOrNull(currentUserId(), deviceKeys, cryptoService, context.getString(R.string.unable_to_decrypt_message))
                // The message was posted but cannot be decoded; it is still reported as failed.
                if (message == null) {
                    lastMessageDiagnostics = lastMessageDiagnostics.copy(postStatus = "success", decodeStage = "failed", lastError = context.getString(R.string.failed_to_send_message))
                    return@runCatching R.string.failed_to_send_message
                }
                lastMessageDiagnostics = lastMessageDiagnostics.copy(postStatus = "success", decodeStage = "decoded", lastError = null)
                mainHandler.post {
                    val localIndex = if (localMsgId != null) messages.indexOfFirst { it.id == localMsgId } else -1
                    if (localIndex >= 0) {
                        messages[localIndex] = messages[localIndex].copy(id = message.id, status = message.status)
                        val dupIndex = messages.indices.firstOrNull { i -> i != localIndex && messages[i].id == message.id }
                        if (dupIndex != null) {
                            messages.removeAt(dupIndex)
                        }
                    } else {
                        // Without a local id the server message is appended, and appendMessage can
                        // still match a LocalSent row by text.
                        appendMessage(message)
                    }
                }
                null
            }
            // A thrown error goes into diagnostics as http_<code> for VaskHttpException, e.g.
            // http_403, and as "failed" otherwise. A run that did not throw returns its own
            // result, which is null on success.
            val errorRes = sendResult.exceptionOrNull()?.let {
                lastMessageDiagnostics = lastMessageDiagnostics.copy(postStatus = (it as? VaskHttpException)?.statusCode?.let { code -> "http_$code" } ?: "failed", lastError = context.getString(R.string.failed_to_send_message))
                R.string.failed_to_send_message
            } ?: sendResult.getOrNull()
            // A send that failed (thrown, or refused before posting, e.g. no recipient device key)
            // marks its tracked local row FAILED; a send without localMsgId changes no row.
            if (errorRes != null && localMsgId != null) {
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == localMsgId }
                    if (idx >= 0) messages[idx] = messages[idx].copy(status = VaskMessageStatus.FAILED)
                }
            }
            // Posted after the FAILED marking, so onResult sees the row already updated.
            mainHandler.post { onResult(errorRes) }
        }.start()
    }

    // Edits a message's text on the server. ok only means nothing threw; the row gets the new text
    // and editedAt only if the reply parses.
    fun editMessageRemote(messageId: String, chatId: String, newText: String, onResult: (Int?) -> Unit) {
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        Thread {
            val ok = runCatching {
                val updated = messageRepository.editMessage(token, chatId, messageId, newText).getJSONObject("message")
                    .toMessageOrNull(currentUserId(), emptyList(), cryptoService, context.getString(R.string.unable_to_decrypt_message))
                if (updated != null) mainHandler.post { val idx = messages.indexOfFirst { it.id == messageId }; if (idx >= 0) { val cur = messages[idx]; messages[idx] = cur.copy(text = updated.text, editedAt = updated.editedAt) }; saveAsync() }
            }.isSuccess
            mainHandler.post { onResult(if (ok) null else R.string.failed_to_send_message) }
        }.start()
    }

    // Deletes on the server and marks the local row deleted, with null text and the device's
    // current time. The row itself stays in the list.
    fun deleteMessageRemote(messageId: String, chatId: String, onResult: (Int?) -> Unit) {
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        Thread {
            val ok = runCatching { messageRepository.deleteMessage(token, chatId, messageId); mainHandler.post { val idx = messages.indexOfFirst { it.id == messageId }; if (idx >= 0) { val cur = messages[idx]; messages[idx] = cur.copy(text = null, deletedAt = Instant.now().toString()) }; saveAsync() } }.isSuccess
            mainHandler.post { onResult(if (ok) null else R.string.failed_to_send_message) }
        }.start()
    }

    // Pins or unpins a message and copies the server's pinnedAt into the row.
    fun setPinMessageRemote(messageId: String, chatId: String, pinned: Boolean, onResult: (Int?) -> Unit) {
        val token = tokenProvider() ?: run { onResult(R.string.session_expired); return }
        Thread {
            val ok = runCatching {
                val updated = messageRepository.setPinMessage(token, chatId, messageId, pinned).getJSONObject("message")
                    .toMessageOrNull(currentUserId(), emptyList(), cryptoService, context.getString(R.string.unable_to_decrypt_message))
                if (updated != null) mainHandler.post { val idx = messages.indexOfFirst { it.id == messageId }; if (idx >= 0) { val cur = messages[idx]; messages[idx] = cur.copy(pinnedAt = updated.pinnedAt) }; saveAsync() }
            }.isSuccess
            mainHandler.post { onResult(if (ok) null else R.string.failed_to_send_message) }
        }.start()
    }

    // Applies a realtime change to a message already in the list, and each action copies only its
    // own fields. delete clears text and sets deletedAt, from the server or now; reaction replaces
    // reactions; book_acquired copies attachment and book card fields; edit copies text and
    // editedAt; pin and unpin copy pinnedAt; checklist copies items and title. Unknown actions,
    // and messages not in the list, change nothing.
    fun applyRealtimeMessageUpdate(payload: JSONObject?, action: String) {
        if (payload == null) return
        when (action) {
            "delete" -> {
                val messageId = payload.optString("messageId").takeIf(String::isNotBlank) ?: return
                val deletedAt = payload.optString("deletedAt").takeIf(String::isNotBlank) ?: Instant.now().toString()
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == messageId }
                    if (idx >= 0) { val cur = messages[idx]; messages[idx] = cur.copy(text = null, deletedAt = deletedAt) }
                    saveAsync()
                }
            }
            "reaction" -> {
                val messageJson = payload.optJSONObject("message") ?: return
                val message = messageJson.toMessageOrNull(
                    currentUserId(), emptyList(), null,
                    context.getString(R.string.unable_to_decrypt_message),
                ) ?: return
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == message.id }
                    if (idx >= 0) { messages[idx] = messages[idx].copy(reactions = message.reactions) }
                    saveAsync()
                }
            }
            "book_acquired" -> {
                val messageJson = payload.optJSONObject("message") ?: return
                val message = messageJson.toMessageOrNull(
                    currentUserId(), emptyList(), null,
                    context.getString(R.string.unable_to_decrypt_message),
                ) ?: return
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == message.id }
                    if (idx >= 0) { messages[idx] = messages[idx].copy(attachmentId = message.attachmentId, attachmentFileName = message.attachmentFileName, attachmentContentType = message.attachmentContentType, attachmentByteSize = message.attachmentByteSize, bookCardPayload = message.bookCardPayload) }
                    saveAsync()
                }
            }
            "edit", "pin", "unpin" -> {
                val messageJson = payload.optJSONObject("message") ?: return
                // Only edit, pin and unpin decode with the crypto service; the other actions parse
                // with none.
                val message = messageJson.toMessageOrNull(currentUserId(), emptyList(), cryptoService, context.getString(R.string.unable_to_decrypt_message)) ?: return
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == message.id }
                    if (idx >= 0) {
                        val cur = messages[idx]
                        messages[idx] = when (action) {
                            "edit" -> cur.copy(text = message.text, editedAt = message.editedAt)
                            else -> cur.copy(pinnedAt = message.pinnedAt)
                        }
                    }
                    saveAsync()
                }
            }
            "checklist" -> {
                val messageJson = payload.optJSONObject("message") ?: return
                val message = messageJson.toMessageOrNull(currentUserId(), emptyList(), null, context.getString(R.string.unable_to_decrypt_message)) ?: return
                mainHandler.post {
                    val idx = messages.indexOfFirst { it.id == message.id }
                    if (idx >= 0) {
                        messages[idx] = messages[idx].copy(checklistItems = message.checklistItems, checklistTitle = message.checklistTitle)
                    }
                    saveAsync()
                }
            }
        }
    }

    // Rebuilds receipt diagnostics from own messages, for one chat or for all chats when chatId is
    // null. Example: own statuses ServerAccepted and Delivered give Delivered as the highest;
    // server ack and delivered are seen, read is not.
    private fun updateReceiptDiagnostics(chatId: String? = null, fromInitialFetch: Boolean = false) {
        val outgoing = messages.filter { chatId == null || it.chatId == chatId }.filter { it.sender == VaskMessageSender.Me }
        if (outgoing.isEmpty()) {
            if (fromInitialFetch) lastMessageDiagnostics = lastMessageDiagnostics.copy(messageReceiptUpdatedFromInitialFetch = true)
            return
        }
        val highestStatus = outgoing.maxByOrNull { it.status.rank() }?.status ?: VaskMessageStatus.LocalSent
        lastMessageDiagnostics = lastMessageDiagnostics.copy(
            chatId = chatId ?: lastMessageDiagnostics.chatId,
            messageReceiptServerAckSeen = lastMessageDiagnostics.messageReceiptServerAckSeen || outgoing.any { it.status.rank() >= VaskMessageStatus.ServerAccepted.rank() },
            messageReceiptDeliveredSeen = lastMessageDiagnostics.messageReceiptDeliveredSeen || outgoing.any { it.status.rank() >= VaskMessageStatus.Delivered.rank() },
            messageReceiptReadSeen = lastMessageDiagnostics.messageReceiptReadSeen || outgoing.any { it.status == VaskMessageStatus.Read },
            messageReceiptRenderedState = highestStatus.diagnosticName,
            messageReceiptUpdatedFromInitialFetch = lastMessageDiagnostics.messageReceiptUpdatedFromInitialFetch || fromInitialFetch,
        )
    }

    // Orders statuses for diagnostics. FAILED ranks with LocalSent at 0, so a failed message
    // counts as not acknowledged.
    private fun VaskMessageStatus.rank(): Int = when (this) {
        VaskMessageStatus.LocalSent, VaskMessageStatus.FAILED -> 0
        VaskMessageStatus.ServerAccepted -> 1
        VaskMessageStatus.Delivered -> 2
        VaskMessageStatus.Read -> 3
    }

    // Removes the chat's count. When the chat was opened, the diagnostics also record the clear
    // and the new total.
    private fun clearUnread(chatId: String, opened: Boolean) {
        if (unreadCountFor(chatId) > 0) {
            unreadCounts.remove(chatId)
        }
        if (opened) {
            lastMessageDiagnostics = lastMessageDiagnostics.copy(chatListUnreadCountComputed = unreadCounts.values.sum(), chatId = chatId, chatListUnreadClearedOnOpen = true)
        }
    }

    // Counts, per chat, contact messages that are not Read. The active chat always counts zero, so
    // its entry is removed. Example: three contact rows in a background chat, one of them Read,
    // gives 2. With null, every chat in the list is recounted.
    private fun recomputeUnreadCounts(chatId: String? = null) {
        val allKeys = if (chatId == null) messages.map { it.chatId }.distinct() else listOf(chatId)
        allKeys.forEach { id ->
            val unreadMessages = messages.count { it.chatId == id && it.sender == VaskMessageSender.Contact && it.status != VaskMessageStatus.Read && currentlyActiveChatId != id }
            if (unreadMessages > 0) {
                unreadCounts[id] = unreadMessages
            } else {
                unreadCounts.remove(id)
            }
        }
        lastMessageDiagnostics = lastMessageDiagnostics.copy(
            chatListUnreadCountComputed = unreadCounts.values.sum(),
            chatListUnreadBadgeVisible = lastMessageDiagnostics.chatListUnreadBadgeVisible || unreadCounts.isNotEmpty(),
        )
    }

    // Fixed snake_case names written into diagnostics.
    private val VaskMessageStatus.diagnosticName: String
        get() = when (this) {
            VaskMessageStatus.LocalSent -> "local_sent"
            VaskMessageStatus.ServerAccepted -> "server_accepted"
            VaskMessageStatus.Delivered -> "delivered"
            VaskMessageStatus.Read -> "read"
            VaskMessageStatus.FAILED -> "failed"
        }

    // A chat's keys with the millisecond time they were fetched.
    private data class CachedKeys(val keys: List<DevicePublicKey>, val fetchedAt: Long)
}
