/*
 * Holds the group chat list and each group's messages as Compose state, and turns user actions and
 * realtime events into updates of that state. Most actions share one shape: read a token from
 * tokenProvider, run a repository call on a new Thread, then post the result to mainHandler, which
 * applies it to the state and calls the callback. Messages live in one immutable map keyed by
 * group id, and every change replaces the whole map. Group loads are throttled and use a
 * generation counter, so results that arrive after clear() are dropped. Reactions and checklist
 * ticks are applied locally first and settled when the server answers.
 */
package com.lorranex.android.chat

import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.data.VaskAttachmentRepository
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskGroupChatRepository
import com.lorranex.android.data.VaskGroupMessage
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.VaskReactionOps
import com.lorranex.android.data.toGroupCallOrNull
import com.lorranex.android.data.toGroupChatOrNull
import com.lorranex.android.data.toGroupMessageOrNull
import com.lorranex.android.data.toGroupsCacheJson
import com.lorranex.android.data.toGroupsFromCacheJson
import com.lorranex.android.data.toGroupMessagesMap
import com.lorranex.android.data.toJson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * When tokenProvider returns null, every network method returns at once and never calls its
 * callback. Callers must not wait on a result in that case.
 */
class VaskGroupChatController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val groupRepository: VaskGroupChatRepository,
    private val attachmentRepository: VaskAttachmentRepository? = null,
    private val saveAsync: () -> Unit = {},
    private val groupAvatarDir: java.io.File? = null,
    private val backendClient: com.lorranex.android.network.VaskBackendClient? = null,
    private val profileIdProvider: () -> String = { "" },
    private val storePreferences: android.content.SharedPreferences? = null,
    private val registerChecklistOverride: (messageId: String, itemId: String, checked: Boolean) -> Unit = { _, _, _ -> },
    private val clearChecklistOverride: (messageId: String, itemId: String) -> Unit = { _, _ -> },
    private val registerReactionOverride: (messageId: String, emoji: String) -> Unit = { _, _ -> },
    private val clearReactionOverride: (messageId: String) -> Unit = { _ -> },
) {
    // A Compose snapshot list, so in-place edits such as set, add and removeAll recompose
    // observers. It is changed only inside mainHandler posts or by callers on the calling thread.
    val groups = mutableStateListOf<VaskGroupChat>()
    val groupsLoading = mutableStateOf(false)
    val groupsErrorRes = mutableStateOf<Int?>(null)
    // Always replaced with a new map rather than mutated, so each change counts as a state write.
    // A group with no entry reads as an empty list through messages().
    val messagesByGroup = mutableStateOf<Map<String, List<VaskGroupMessage>>>(emptyMap())
    // Time of the last successful or cached load. loadGroupsRemote uses it to skip reloads within
    // 30 seconds, and it is reset to 0 by clear().
    private var lastGroupsLoadAtMs = 0L
    // Captured by each loadGroupsRemote run; posted results are applied only while it still
    // matches, so clear() cancels loads already in flight.
    private var loadGeneration = 0

    fun clear() {
        groups.clear()
        groupsLoading.value = false
        groupsErrorRes.value = null
        messagesByGroup.value = emptyMap()
        lastGroupsLoadAtMs = 0L
        // Bumping the generation makes any load already in flight throw away its posted results
        // instead of refilling the cleared list.
        loadGeneration++
    }

    fun group(id: String): VaskGroupChat? = groups.firstOrNull { it.id == id }
    fun messages(groupId: String): List<VaskGroupMessage> = messagesByGroup.value[groupId].orEmpty()

    // Drops a message whose id is already in its group, so a send result and a realtime "created"
    // event for the same message add it once.
    private fun appendUniqueMessage(message: VaskGroupMessage) {
        val groupId = message.groupChatId
        val current = messages(groupId)
        if (current.any { it.id == message.id }) return
        messagesByGroup.value = messagesByGroup.value + (groupId to current + message)
    }

    // Only swaps an existing message by id; an unknown id leaves the list unchanged rather than
    // appending.
    fun replaceMessage(message: VaskGroupMessage) {
        val groupId = message.groupChatId
        val current = messages(groupId)
        val idx = current.indexOfFirst { it.id == message.id }
        if (idx < 0) return
        val updated = current.toMutableList().apply { this[idx] = message }
        messagesByGroup.value = messagesByGroup.value + (groupId to updated)
    }

    // Builds the one-to-one chat model from a group's messages and sorts it by createdAt. The
    // "audio" kind also fills audioLocalUri, and authorDisplayName is set only for other people's
    // messages.
    fun chatMessages(chatId: String, myUserId: String): List<VaskMessage> =
        messages(chatId)
            .map { group ->
                val isMine = group.authorId == myUserId
                // Any kind string not listed falls back to Text, so "video" becomes a Text
                // message. Status is Delivered once deliveredAt is set and ServerAccepted
                // otherwise.
                VaskMessage(
                    id = group.id,
                    chatId = group.groupChatId,
                    sender = if (isMine) VaskMessageSender.Me else VaskMessageSender.Contact,
                    kind = when (group.kind) {
                        "checklist" -> VaskMessageKind.Checklist
                        "audio" -> VaskMessageKind.Audio
                        "image" -> VaskMessageKind.Image
                        "file" -> VaskMessageKind.File
                        else -> VaskMessageKind.Text
                    },
                    text = group.text,
                    audioLocalUri = if (group.kind == "audio") group.attachmentLocalUri else null,
                    attachmentId = group.attachmentId,
                    attachmentFileName = group.attachmentFileName,
                    attachmentContentType = group.attachmentContentType,
                    attachmentByteSize = group.attachmentSizeBytes?.toLong(),
                    attachmentLocalUri = group.attachmentLocalUri,
                    duration = group.duration?.toLong(),
                    replyToMessageId = group.replyToMessageId,
                    replyTo = group.replyTo,
                    reactions = group.reactions,
                    createdAt = group.createdAt,
                    checklistItems = group.checklistItems,
                    checklistTitle = group.checklistTitle,
                    deletedAt = group.deletedAt,
                    authorDisplayName = if (!isMine) group.author?.displayName else null,
                    status = if (group.deliveredAt != null) VaskMessageStatus.Delivered else VaskMessageStatus.ServerAccepted,
                )
            }
            .sortedBy { it.createdAt }

    // On success the renamed group is upserted, which can move it in the list by its updated time.
    // On failure the callback gets the exception message or a fixed fallback text.
    fun renameGroup(groupId: String, title: String, onResult: (VaskGroupChat?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val updated = groupRepository.renameGroup(token, groupId, title)
                mainHandler.post { upsertGroup(updated); onResult(updated, null) }
            }.onFailure { err -> mainHandler.post { onResult(null, err.message ?: "Could not rename the group") } }
        }.start()
    }

    fun addMembers(groupId: String, userIds: List<String>, onResult: (VaskGroupChat?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        // An empty selection is rejected at once on the calling thread, before any request is
        // made.
        if (userIds.isEmpty()) { onResult(null, "No members selected"); return }
        Thread {
            runCatching {
                val updated = groupRepository.addMembers(token, groupId, userIds)
                mainHandler.post { upsertGroup(updated); refreshGroupAvatars(); onResult(updated, null) }
            }.onFailure { err -> mainHandler.post { onResult(null, err.message ?: "Could not add members") } }
        }.start()
    }

    // After the server answers, the returned message replaces the one with the same id. If that id
    // is not loaded yet, it is appended to the end of the group's list.
    fun setGroupPin(groupId: String, messageId: String, pinned: Boolean, onResult: (VaskGroupMessage?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val updated = groupRepository.setGroupMessagePin(token, groupId, messageId, pinned)
                mainHandler.post {
                    val current = messagesByGroup.value[groupId].orEmpty()
                    val idx = current.indexOfFirst { it.id == messageId }
                    val next = if (idx >= 0) current.toMutableList().also { it[idx] = updated } else current + updated
                    messagesByGroup.value = messagesByGroup.value + (groupId to next)
                    onResult(updated, null)
                }
            }.onFailure { err -> mainHandler.post { onResult(null, err.message ?: "Could not change pin") } }
        }.start()
    }

    // Only fetches and forwards the readers list as pairs; no local state is kept or changed.
    fun fetchGroupReaders(groupId: String, messageId: String, onResult: (List<Pair<String, String>>?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val readers = groupRepository.fetchGroupMessageReaders(token, groupId, messageId)
                mainHandler.post { onResult(readers, null) }
            }.onFailure { err -> mainHandler.post { onResult(null, err.message ?: "Could not load readers") } }
        }.start()
    }

    // Removes the current profile from the group. After success, the group and its messages are
    // dropped locally and the store is saved.
    fun leaveGroup(groupId: String, onResult: (String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                // The profile id comes from profileIdProvider, whose default returns an empty
                // string.
                val profileId = storeProfileId()
                groupRepository.removeMember(token, groupId, profileId)
                mainHandler.post {
                    groups.removeAll { it.id == groupId }
                    messagesByGroup.value = messagesByGroup.value - groupId
                    saveAsync()
                    onResult(null)
                }
            }.onFailure { err -> mainHandler.post { onResult(err.message ?: "Could not leave the group") } }
        }.start()
    }

    fun deleteGroup(groupId: String, onResult: (String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                // With no backendClient the result is null, so the else branch throws. onFailure
                // then passes "Backend client unavailable" to the callback.
                val result = backendClient?.deleteGroup(token, groupId)
                if (result != null) {
                    mainHandler.post {
                        groups.removeAll { it.id == groupId }
                        messagesByGroup.value = messagesByGroup.value - groupId
                        saveAsync()
                        onResult(null)
                    }
                } else throw IllegalStateException("Backend client unavailable")
            }.onFailure { err -> mainHandler.post { onResult(err.message ?: "Could not delete the group") } }
        }.start()
    }

    private fun storeProfileId(): String = profileIdProvider()

    // The local state points avatarLocalUri at the uploaded file so it shows at once. The callback
    // still gets the server copy without that local URI.
    fun uploadAvatar(groupId: String, file: java.io.File, onResult: (VaskGroupChat?, String?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            runCatching {
                val updated = groupRepository.uploadAvatar(token, groupId, file)
                mainHandler.post {
                    // The local copy of the group carries the URI of the uploaded file, so it
                    // shows before any download.
                    upsertGroup(updated.copy(avatarLocalUri = Uri.fromFile(file).toString()))
                    refreshGroupAvatars()
                    onResult(updated, null)
                }
            }.onFailure { err ->
                mainHandler.post { onResult(null, err.message ?: "Could not update the avatar") }
            }
        }.start()
    }

    // Downloads avatars for groups whose remote URL is set but whose local file is missing. The
    // work runs on a snapshot, so list changes made meanwhile are not seen by the loop.
    fun refreshGroupAvatars() {
        val token = tokenProvider() ?: return
        val avatarDir = groupAvatarDir ?: return
        // Copied on the calling thread because the background thread must not iterate the live
        // state list.
        val snapshot = groups.toList()
        Thread {
            var changed = false
            snapshot.forEach { group ->
                val rawUrl = group.avatarUrl?.takeIf { it.isNotBlank() } ?: return@forEach
                // Skip groups whose avatar for this URL is already cached locally.
                if (group.avatarLocalUri != null && group.avatarLocalUri == cachedUriFor(avatarDir, group.id, rawUrl))
                    // Because the skip needs avatarLocalUri to match the existing cached path
                    // exactly, a changed avatarUrl gives a new name, and the download runs again.
                    return@forEach
                // A null download result skips the group without marking anything changed.
                val uri = groupRepository.downloadGroupAvatar(token, group.id, rawUrl, avatarDir)
                    ?: return@forEach
                // The group is looked up again by id, because it may have moved or gone since the
                // snapshot was taken.
                mainHandler.post {
                    val idx = groups.indexOfFirst { it.id == group.id }
                    if (idx >= 0 && groups[idx].avatarLocalUri != uri) {
                        groups[idx] = groups[idx].copy(avatarLocalUri = uri)
                    }
                }
                // Set after any successful download, even when the posted update later finds
                // nothing to change.
                changed = true
            }
            // Saves only once, after the loop, and only if at least one download returned a URI.
            if (changed) mainHandler.post { saveAsync() }
        }.start()
    }

    // Cached avatar files are named after a truncated SHA-256 of group id and URL.
    private fun cachedUriFor(dir: java.io.File, groupId: String, rawUrl: String): String? {
        // The extension is picked by a substring match anywhere in the URL, with jpg as the
        // fallback. For example, "a.PNG?x=1" gives png and "a.gif" gives jpg.
        val ext = when {
            rawUrl.contains(".png", ignoreCase = true) -> "png"
            rawUrl.contains(".webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        // The hex digest of "groupId:rawUrl" is cut to its first 24 characters and used as the
        // file name.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$groupId:$rawUrl".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(24)
        val file = java.io.File(dir, "$digest.$ext")
        // Returns null when no such file exists yet, which the caller treats as "not cached".
        return if (file.exists()) Uri.fromFile(file).toString() else null
    }

    // Fills an empty list from the preferences cache. It does nothing when groups are already
    // shown or no cache is stored.
    fun renderCachedGroups() {
        if (groups.isNotEmpty()) return
        val sp = storePreferences ?: return
        val raw = sp.getString("group_chats_cache", null) ?: return
        val cached = raw.toGroupsFromCacheJson()
        if (cached.isNotEmpty()) {
            groups.addAll(cached)
            // Marking cached data as just loaded means loadGroupsRemote(false) within the next 30
            // seconds returns early. For example, a cache shown at t lets a call at t+10s skip the
            // fetch.
            lastGroupsLoadAtMs = System.currentTimeMillis()
        }
    }

    // Skips the fetch when not forced, groups exist, and the last load was under 30000 ms ago. It
    // also skips while another load is running. The groupsLoading flag is set before the thread
    // starts, so a second call made right away returns.
    fun loadGroupsRemote(force: Boolean = false) {
        val token = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        if (!force && groups.isNotEmpty() && now - lastGroupsLoadAtMs < 30_000L) return
        if (groupsLoading.value) return
        groupsLoading.value = true; groupsErrorRes.value = null
        // A later clear() changes loadGeneration, and each posted block below then returns without
        // touching state.
        val generation = loadGeneration
        Thread {
            val sp = storePreferences
            val raw = sp?.getString("group_chats_cache", null)
            // Shows cached groups while the network fetch runs, but only if the list is still
            // empty.
            if (raw != null && groups.isEmpty()) {
                val cached = raw.toGroupsFromCacheJson()
                if (cached.isNotEmpty()) {
                    mainHandler.post { if (generation != loadGeneration) return@post; groups.addAll(cached); lastGroupsLoadAtMs = System.currentTimeMillis() }
                }
            }
            val errRes = runCatching {
                val fetched = groupRepository.fetchGroups(token)
                mainHandler.post {
                    // Merges the fetched list in place rather than replacing it. Groups the server
                    // no longer returns are removed, changed ones are swapped by index, and new
                    // ones are appended.
                    if (generation != loadGeneration) return@post
                    val ids = fetched.map { it.id }.toSet()
                    groups.removeAll { !ids.contains(it.id) }
                    fetched.forEach { g ->
                        val i = groups.indexOfFirst { it.id == g.id }
                        if (i >= 0) {
                            // The equality check skips writes for unchanged groups, which avoids
                            // needless recomposition.
                            if (groups[i] != g) groups[i] = g
                        } else {
                            groups.add(g)
                        }
                    }
                    lastGroupsLoadAtMs = System.currentTimeMillis()
                    // The cache is written from the fetched list, so the next cold start can show
                    // it through renderCachedGroups.
                    sp?.edit()?.putString("group_chats_cache", fetched.toGroupsCacheJson())?.apply()
                    saveAsync(); refreshGroupAvatars()
                }
            }.map { null }.getOrElse { R.string.failed_to_load_chats }
            saveAsync()
            // Clears the loading flag whether the fetch failed or not. errRes is null on success
            // and failed_to_load_chats on any exception.
            mainHandler.post { if (generation != loadGeneration) return@post; groupsErrorRes.value = errRes; groupsLoading.value = false }
        }.start()
    }

    // Replaces all messages wholesale, with no merge and no check for duplicates.
    fun replaceLocalMessages(map: Map<String, List<VaskGroupMessage>>) { messagesByGroup.value = map }
    // Falls back to the preferences cache only when the given list is empty.
    fun replaceLocalGroups(localGroups: List<VaskGroupChat>) {
        groups.clear(); groups.addAll(localGroups); if (groups.isEmpty()) renderCachedGroups()
    }
    // Writes each group's messages as a JSON array under its group id. restoreSnapshot reads the
    // same shape back through toGroupMessagesMap.
    @Throws(JSONException::class)
    fun saveSnapshot(): JSONObject = JSONObject().apply {
        messagesByGroup.value.forEach { (k, v) -> put(k, JSONArray().apply { v.forEach { put(it.toJson()) } }) }
    }
    // A null snapshot leaves the current messages as they are instead of clearing them.
    fun restoreSnapshot(json: JSONObject?) { if (json != null) messagesByGroup.value = json.toGroupMessagesMap() }

    // Replaces the group's whole message list with the fetched one. On failure it sets the shared
    // groupsErrorRes, and onDone runs either way.
    fun loadMessagesRemote(groupId: String, onDone: (() -> Unit)? = null) {
        val token = tokenProvider() ?: return
        Thread {
            val err = runCatching {
                val fetched = groupRepository.fetchGroupMessages(token, groupId)
                // A full replace drops local messages the server did not return, including ones
                // added by realtime events.
                mainHandler.post { messagesByGroup.value = messagesByGroup.value + (groupId to fetched) }
            }.map { null }.getOrElse { R.string.failed_to_load_chats }
            mainHandler.post { if (err != null) groupsErrorRes.value = err; onDone?.invoke() }
        }.start()
    }

    // onDone always runs on the main thread, with the message on success or failed_to_send_message
    // on failure.
    fun sendMessage(groupId: String, text: String, replyToMessageId: String? = null, onDone: (VaskGroupMessage?, Int?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            val sent = runCatching { groupRepository.sendGroupMessage(token, groupId, text, replyToMessageId) }
            // The message is appended through the duplicate check, because a realtime "created"
            // event may add it too.
            sent.onSuccess { mainHandler.post { appendUniqueMessage(it) } }
            mainHandler.post { onDone(sent.getOrNull(), if (sent.isFailure) R.string.failed_to_send_message else null) }
        }.start()
    }

    // Checks the items before the token. An empty item list calls onDone(null, null) at once on
    // the calling thread.
    fun sendChecklist(groupId: String, title: String, items: List<String>, onDone: (VaskGroupMessage?, Int?) -> Unit) {
        // Items are trimmed, blanks are dropped, and at most 50 are kept. For example, ["  a ",
        // "", "b"] becomes ["a", "b"].
        val cleanItems = items.map { it.trim() }.filter { it.isNotEmpty() }.take(50)
        if (cleanItems.isEmpty()) { onDone(null, null); return }
        val token = tokenProvider() ?: return
        // The title is trimmed and cut to 200 characters.
        val cleanTitle = title.trim().take(200)
        Thread {
            val created = runCatching { groupRepository.createGroupChecklist(token, groupId, cleanTitle, cleanItems) }
            created.onSuccess { mainHandler.post { appendUniqueMessage(it) } }
            mainHandler.post { onDone(created.getOrNull(), if (created.isFailure) R.string.failed_to_send_message else null) }
        }.start()
    }

    // The override is registered before the optimistic update and cleared after the request ends,
    // whether or not it succeeded.
    fun toggleChecklistItem(groupId: String, messageId: String, itemId: String, checked: Boolean) {
        val token = tokenProvider() ?: return
        // Registered on the calling thread before anything is posted, so the override exists
        // before the local change is drawn.
        registerChecklistOverride(messageId, itemId, checked)
        // Optimistic local update before the server confirms.
        mainHandler.post {
            val msg = messages(groupId).firstOrNull { it.id == messageId } ?: return@post
            val updated = msg.copy(checklistItems = msg.checklistItems?.map {
                if (it.id == itemId) it.copy(checked = checked) else it
            })
            messagesByGroup.value = messagesByGroup.value.toMutableMap().apply {
                put(groupId, (this[groupId] ?: emptyList()).map { if (it.id == messageId) updated else it })
            }
        }
        Thread {
            runCatching {
                // On success the server's full message replaces the optimistic copy. On failure
                // nothing is reverted, and the optimistic tick stays in the list.
                val refreshed = groupRepository.toggleGroupChecklistItem(token, groupId, messageId, itemId, checked)
                mainHandler.post {
                    messagesByGroup.value = messagesByGroup.value.toMutableMap().apply {
                        put(groupId, (this[groupId] ?: emptyList()).map { if (it.id == messageId) refreshed else it })
                    }
                }
            }
            // Runs after the request, whatever its outcome, because runCatching swallows errors.
            mainHandler.post { clearChecklistOverride(messageId, itemId) }
        }.start()
    }

    // Reads the user's current reaction to decide between setting and removing. The change is
    // applied locally at once, then either confirmed with the server's reaction list or rolled
    // back.
    fun toggleReaction(groupId: String, messageId: String, emoji: String) {
        val token = tokenProvider() ?: return
        val myId = profileIdProvider()
        val msg = messages(groupId).find { it.id == messageId }
        val currentEmoji = msg?.reactions?.firstOrNull { it.userId == myId }?.emoji
        // Choosing the same emoji again removes the reaction.
        val newEmoji: String? = if (currentEmoji == emoji) null else emoji
        // A removal registers an empty string as the override emoji. For example, tapping the
        // emoji already chosen gives null and registers "".
        registerReactionOverride(messageId, newEmoji.orEmpty())
        mainHandler.post { applyReactionLocally(groupId, messageId, myId, newEmoji) }
        Thread {
            val result = runCatching { groupRepository.toggleGroupReaction(token, groupId, messageId, newEmoji) }.getOrNull()
            mainHandler.post {
                // On success, reactions come from the server, replacing the locally computed list.
                if (result != null) {
                    val current = messagesByGroup.value[groupId].orEmpty()
                    val idx = current.indexOfFirst { it.id == messageId }
                    if (idx >= 0) {
                        val updated = current.toMutableList().apply { this[idx] = current[idx].copy(reactions = result.reactions) }
                        messagesByGroup.value = messagesByGroup.value.toMutableMap().apply { put(groupId, updated) }
                    }
                } else {
                    // Roll back to the previous reaction on failure.
                    applyReactionLocally(groupId, messageId, myId, currentEmoji)
                }
                // The override is cleared after either outcome.
                clearReactionOverride(messageId)
            }
        }.start()
    }

    // Replaces only this user's entry in the message's reactions through
    // VaskReactionOps.replacing; a null emoji is passed through as is. An unknown message id does
    // nothing.
    private fun applyReactionLocally(groupId: String, messageId: String, myId: String, emoji: String?) {
        val current = messagesByGroup.value[groupId].orEmpty()
        val idx = current.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        val updated = current.toMutableList().apply {
            this[idx] = current[idx].copy(reactions = VaskReactionOps.replacing(current[idx].reactions, myId, emoji))
        }
        messagesByGroup.value = messagesByGroup.value.toMutableMap().apply { put(groupId, updated) }
    }

    // The edited checklist replaces the message by id only after the server confirms; nothing
    // changes locally before that.
    fun updateChecklist(groupId: String, messageId: String, title: String, items: List<org.json.JSONObject>, onDone: (VaskGroupMessage?, Int?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            val updated = runCatching { groupRepository.updateGroupChecklist(token, groupId, messageId, title, items) }
            updated.onSuccess { msg ->
                mainHandler.post {
                    val current = messagesByGroup.value[groupId].orEmpty()
                    messagesByGroup.value = messagesByGroup.value.toMutableMap().apply {
                        put(groupId, current.map { if (it.id == messageId) msg else it })
                    }
                }
            }
            mainHandler.post { onDone(updated.getOrNull(), if (updated.isFailure) R.string.failed_to_send_message else null) }
        }.start()
    }

    // The server's version of the deleted message replaces the local one by id, so the message
    // stays in the list with whatever deletion fields the server returns.
    fun deleteMessage(groupId: String, messageId: String, onDone: (VaskGroupMessage?, Int?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            val deleted = runCatching { groupRepository.deleteGroupMessage(token, groupId, messageId) }
            deleted.onSuccess { msg ->
                mainHandler.post {
                    val current = messagesByGroup.value[groupId].orEmpty()
                    messagesByGroup.value = messagesByGroup.value.toMutableMap().apply {
                        put(groupId, current.map { if (it.id == messageId) msg else it })
                    }
                }
            }
            mainHandler.post { onDone(deleted.getOrNull(), if (deleted.isFailure) R.string.failed_to_send_message else null) }
        }.start()
    }

    // The upload result is mapped to a string resource or null. A null result means success, and
    // the uploaded message is then appended through the duplicate check.
    fun uploadGroupAttachment(
        groupId: String,
        uri: Uri,
        displayName: String,
        contentType: String,
        durationSeconds: Int? = null,
        caption: String? = null,
        onDone: (VaskGroupMessage?, Int?) -> Unit,
    ) {
        val token = tokenProvider() ?: return
        val repo = attachmentRepository
        // Without a repository, the callback gets failed_to_upload_attachment at once on the
        // calling thread.
        if (repo == null) { onDone(null, R.string.failed_to_upload_attachment); return }
        Thread {
            var uploaded: VaskGroupMessage? = null
            val sent = runCatching {
                val result = repo.uploadGroupAttachment(token, uri, displayName, contentType, groupId, durationSeconds, caption)
                when {
                    // HTTP 413 and 415 get their own messages, and any other status outside
                    // 200..299 gets the generic failure.
                    result.statusCode == 413 -> return@runCatching R.string.attachment_too_large
                    result.statusCode == 415 -> return@runCatching R.string.attachment_type_unsupported
                    result.statusCode !in 200..299 -> return@runCatching R.string.failed_to_upload_attachment
                }
                val message = result.message ?: return@runCatching R.string.failed_to_upload_attachment
                // Set on the worker thread before the post below, so the final callback sees it.
                uploaded = message
                mainHandler.post { appendUniqueMessage(message) }
                null
            }
            // A thrown exception also maps to failed_to_upload_attachment. The uploaded message is
            // non-null only on the success path.
            mainHandler.post { onDone(uploaded, sent.getOrElse { R.string.failed_to_upload_attachment }) }
        }.start()
    }

    // Any exception, or a null URI from the repository, is reported as
    // failed_to_download_attachment.
    fun downloadGroupAttachment(groupId: String, attachmentId: String, fileName: String, onDone: (Uri?, Int?) -> Unit) {
        val token = tokenProvider() ?: return
        val repo = attachmentRepository
        if (repo == null) { onDone(null, R.string.failed_to_download_attachment); return }
        Thread {
            val uri = runCatching { repo.downloadGroupAttachment(token, groupId, attachmentId, fileName) }.getOrNull()
            mainHandler.post { onDone(uri, if (uri == null) R.string.failed_to_download_attachment else null) }
        }.start()
    }

    // The new group is upserted, so it lands in the list by its updated or created time.
    fun createGroup(title: String, memberUserIds: List<String>, onDone: (VaskGroupChat?, Int?) -> Unit) {
        val token = tokenProvider() ?: return
        Thread {
            val created = runCatching { groupRepository.createGroup(token, title, memberUserIds) }
            created.onSuccess { group -> mainHandler.post { upsertGroup(group) } }
            mainHandler.post { onDone(created.getOrNull(), if (created.isFailure) R.string.failed_to_create_group else null) }
        }.start()
    }

    // Inserts or replaces by id, then re-sorts the whole list by updatedAt, falling back to
    // createdAt, newest first.
    fun upsertGroup(group: VaskGroupChat) {
        val idx = groups.indexOfFirst { it.id == group.id }
        if (idx >= 0) groups[idx] = group else groups.add(0, group)
        // The sort compares the time strings as text. A group with neither value sorts as "" and
        // goes to the end.
        val sorted = groups.sortedByDescending { it.updatedAt ?: it.createdAt ?: "" }
        // Clearing and re-adding makes the list emit changes even when the order is the same.
        groups.clear(); groups.addAll(sorted)
    }

    // Unknown event types are ignored. Call, "created" and group events change state directly on
    // the calling thread, and only "message.updated" is posted to mainHandler.
    fun applyRealtimeEvent(eventType: String, payload: JSONObject?) {
        when (eventType) {
            "group.call.started", "group.call.participant.joined",
            "group.call.participant.left", "group.call.ended" -> {
                // A payload without a readable "call" object ends handling for the event.
                val call = payload?.optJSONObject("call")?.toGroupCallOrNull() ?: return
                val idx = groups.indexOfFirst { it.id == call.groupChatId }
                if (idx >= 0) {
                    // An inactive call clears activeCall, so a "group.call.ended" event removes
                    // the call banner state.
                    groups[idx] = groups[idx].copy(activeCall = if (call.isActive) call else null)
                }
            }
            "group.message.updated" -> {
                val message = payload?.optJSONObject("message")?.toGroupMessageOrNull() ?: return
                val action = payload.optString("action").orEmpty()
                // Updates apply only to messages already loaded; an unknown id is ignored rather
                // than added.
                mainHandler.post {
                    val current = messagesByGroup.value[message.groupChatId].orEmpty()
                    if (!current.any { it.id == message.id }) return@post
                    // For the "delete" action, only the text is cleared and deletedAt is set,
                    // keeping the rest of the local message. Other actions replace the whole
                    // message.
                    val updated = if (action == "delete") {
                        current.map { if (it.id == message.id) it.copy(text = null, deletedAt = message.deletedAt) else it }
                    } else {
                        current.map { if (it.id == message.id) message else it }
                    }
                    messagesByGroup.value = messagesByGroup.value.toMutableMap().apply { put(message.groupChatId, updated) }
                }
            }
            "group.message.created" -> payload?.optJSONObject("message")?.toGroupMessageOrNull()?.let { appendUniqueMessage(it) }
            "group.created", "group.updated", "group.member.added", "group.member.removed" -> {
                // Group events upsert the payload's group, which also re-sorts the list. A
                // "member.removed" event therefore updates the group rather than removing it.
                payload?.optJSONObject("group")?.toGroupChatOrNull()?.let { upsertGroup(it) }
                // Only "created" and "updated" events may carry a new avatar URL, so only they
                // trigger an avatar refresh.
                if (eventType == "group.created" || eventType == "group.updated") refreshGroupAvatars()
            }
        }
    }
}
