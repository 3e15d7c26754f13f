/*
 * Keeps the chat list in observable Compose state and merges server results into it. Remote calls
 * run on new background threads, and each change to the list or flags is posted through
 * mainHandler. loadGeneration is captured when a load starts and bumped by clear(), so results
 * from a load started before a clear are dropped. Local edits persist through save, while remote
 * merges use saveAsync.
 */
package com.lorranex.android.chat

import android.os.Handler
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskChatRepository
import com.lorranex.android.data.VaskContact

/**
 * Example: if the last load finished at t=100000, a call at t=125000 is skipped (25000 < 30000),
 * and a call at t=131000 goes ahead.
 */
private const val ANDROID_CHAT_REMOTE_DATA_FRESH_MS = 30_000L

class VaskChatController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val chatRepository: VaskChatRepository,
    private val upsertContact: (VaskContact) -> Unit,
    private val downloadContactAvatars: (String, List<VaskContact>) -> Unit,
    private val save: () -> Unit,
    private val saveAsync: () -> Unit,
) {
    val chats = mutableStateListOf<VaskChat>()
    val chatsLoading = mutableStateOf(false)
    val chatsErrorRes = mutableStateOf<Int?>(null)
    private var lastChatsLoadAtMs = 0L
    /**
     * Compared against the value captured by each load; a mismatch makes that load's posted work
     * return without changing anything.
     */
    private var loadGeneration = 0

    /**
     * Lets a stored timestamp count as the last load, so the freshness window applies to chats
     * restored locally.
     */
    fun seedLastLoadAt(ms: Long) {
        lastChatsLoadAtMs = ms
    }
    fun clear() {
        chats.clear()
        chatsLoading.value = false
        chatsErrorRes.value = null
        lastChatsLoadAtMs = 0L
        loadGeneration++
    }

    fun replaceLocal(localChats: List<VaskChat>) {
        chats.clear()
        chats += localChats
    }

    fun chat(id: String): VaskChat? = chats.firstOrNull { it.id == id }
    fun chatForContact(contactId: String): VaskChat? = chats.firstOrNull { it.contactId == contactId }

    /**
     * Returns an existing chat for the contact without saving; only a newly created chat is put at
     * the top and saved.
     */
    fun startChat(contactId: String): VaskChat {
        chatForContact(contactId)?.let { return it }
        val chat = VaskChat(contactId = contactId)
        chats.add(0, chat)
        save()
        return chat
    }
    fun loadChatsRemote(force: Boolean = false) {
        val token = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        // Skip the request while the local list is still fresh, unless forced.
        if (!force && chats.isNotEmpty() && now - lastChatsLoadAtMs < ANDROID_CHAT_REMOTE_DATA_FRESH_MS) return
        // Stops a second load from starting while one is running; only the final post below resets
        // the flag, or clear() does.
        if (chatsLoading.value) return
        chatsLoading.value = true
        chatsErrorRes.value = null
        val generation = loadGeneration

        // Without a token the method returns before this point, and chatsLoading stays false.
        Thread {
            val errorRes = runCatching {
                val sync = chatRepository.fetchChats(token)
                // Posted, so list mutations happen on the handler's thread; the avatar download
                // below can start before this merge runs.
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    sync.contacts.forEach(upsertContact)

                    // Example: local [A, B, C] and remote [C, D] give [C] after the removal, then
                    // C is updated if needed and D is appended, giving [C, D].
                    val remoteIds = sync.chats.map { it.id }.toSet()

                    // Drop chats the server no longer reports.
                    chats.removeAll { it.id !in remoteIds }

                    sync.chats.forEach { remoteChat ->
                        val i = chats.indexOfFirst { it.id == remoteChat.id }
                        if (i >= 0) {
                            // Writes only when equals reports a difference, so an unchanged chat
                            // triggers no state update.
                            if (chats[i] != remoteChat) {
                                chats[i] = remoteChat
                            }
                        } else {
                            chats += remoteChat
                        }
                    }

                    lastChatsLoadAtMs = System.currentTimeMillis()
                    saveAsync()
                }
                // Avatar failures are swallowed so they never become a load error.
                runCatching { downloadContactAvatars(token, sync.contacts) }
                null
            }.getOrElse { R.string.failed_to_load_chats }
            // This is queued after the merge post on the same handler, so loading ends only after
            // the list has been merged.
            mainHandler.post {
                if (generation != loadGeneration) return@post
                chatsErrorRes.value = errorRes
                chatsLoading.value = false
            }
        }.start()
    }

    fun openChatRemote(contactId: String, onResult: (VaskChat?, Int?) -> Unit) {
        // With no token, onResult runs at once on the calling thread.
        val token = tokenProvider() ?: return onResult(null, R.string.session_expired)
        Thread {
            var result: VaskChat? = null
            val errorRes = runCatching {
                // A null chat from the repository yields failed_to_open_chat with a null result.
                val chat = chatRepository.openChat(token, contactId) ?: return@runCatching R.string.failed_to_open_chat
                result = chat
                // Queued before the onResult post, so the callback sees the chat already in the
                // list.
                mainHandler.post {
                    upsertChat(chat)
                    save()
                }
                null
            }.getOrElse { R.string.failed_to_open_chat }
            mainHandler.post {
                onResult(result, errorRes)
            }
        }.start()
    }
    /**
     * A chat that is not yet in the list goes to the top, whereas remote loads append new chats at
     * the end.
     */
    fun upsertChat(chat: VaskChat) {
        val i = chats.indexOfFirst { it.id == chat.id }
        if (i >= 0) {
            chats[i] = chat
        } else {
            chats.add(0, chat)
        }
    }
    fun deleteChat(chatId: String) {
        chats.removeAll { it.id == chatId }
        // Saves even when no chat matched the id.
        save()
    }
}
