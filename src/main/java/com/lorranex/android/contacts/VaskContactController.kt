/*
 * Keeps an in-memory contact list, exposed as Compose state, in step with a remote repository and
 * an avatar cache. Remote loads and adds each run on a new Thread, and avatar downloads run on a
 * small pool. Their results are posted back through mainHandler before the shared list is changed.
 * A generation counter, bumped by clear, makes a load started before the clear drop its results.
 * After changes, the caller-supplied save or saveAsync persists the list.
 */
package com.lorranex.android.contacts

import android.os.Handler
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskContactRepository
import com.lorranex.android.network.VaskHttpException
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A non-forced load is skipped within this window. After a load at t=0, a call at t=20,000 returns
 * early, while one at t=31,000 fetches again.
 */
private const val ANDROID_CONTACT_REMOTE_DATA_FRESH_MS = 30_000L

class VaskContactController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val contactRepository: VaskContactRepository,
    private val avatarCache: VaskAvatarCache,
    private val stringFor: (Int) -> String,
    private val save: () -> Unit,
    private val saveAsync: () -> Unit
) {
    val contacts = mutableStateListOf<VaskContact>()
    val contactsLoading = mutableStateOf(false)
    val contactsErrorRes = mutableStateOf<Int?>(null)
    var lastContactLookupType: String = "none"
        private set
    var lastContactAddStatus: String = "not_started"
        private set

    /**
     * At most three avatar downloads run at once and the rest wait in the queue. Daemon threads
     * keep queued downloads from holding the process open.
     */
    private val avatarDownloadExecutor = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "vask-avatar-download").apply { isDaemon = true }
    }
    private var lastContactsLoadAtMs = 0L
    /**
     * Each load captures this value, and its posted callbacks do nothing if it has changed, so a
     * load begun before clear cannot refill the list or reset the flags afterward.
     */
    private var loadGeneration = 0

    /**
     * Sets the time the freshness check in loadContactsRemote measures from, for example a
     * persisted load time.
     */
    fun seedLastLoadAt(ms: Long) {
        lastContactsLoadAtMs = ms
    }

    fun clear() {
        contacts.clear()
        contactsLoading.value = false
        contactsErrorRes.value = null
        lastContactLookupType = "none"
        lastContactAddStatus = "not_started"
        lastContactsLoadAtMs = 0L
        // Since loading is already reset above, a new load can start at once, while any older
        // thread's posts are ignored.
        loadGeneration++
    }

    fun replaceLocal(localContacts: List<VaskContact>) {
        contacts.clear()
        contacts.addAll(localContacts)
    }

    fun addContact(displayName: String) {
        val trimmed = displayName.trim()
        if (trimmed.isBlank()) return
        contacts.add(0, VaskContact(displayName = trimmed))
        save()
    }

    fun loadContactsRemote(force: Boolean = false) {
        // Without a token nothing starts and the loading flag is left untouched.
        val token = tokenProvider.invoke() ?: return
        val now = System.currentTimeMillis()
        // An empty list always fetches, whatever the last load time.
        if (!force && contacts.isNotEmpty() && now - lastContactsLoadAtMs < ANDROID_CONTACT_REMOTE_DATA_FRESH_MS) {
            return
        }
        // Only one load runs at a time, so a call made during a load returns even when force is
        // true.
        if (contactsLoading.value) return
        contactsLoading.value = true
        contactsErrorRes.value = null
        val generation = loadGeneration
        Thread {
            // An exception from the fetch or from queuing avatar downloads maps to
            // failed_to_load_contacts, and success leaves errorRes null.
            val errorRes = runCatching {
                val remote = contactRepository.fetchContacts(token)
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    // Ids missing remotely are removed, changed entries are replaced in place and
                    // new ones are appended, so the existing order is kept.
                    val remoteIds = remote.map { it.id }.toSet()
                    contacts.removeAll { it.id !in remoteIds }
                    remote.forEach { contact ->
                        val index = contacts.indexOfFirst { it.id == contact.id }
                        if (index >= 0) {
                            val preserved = contacts[index]
                            // Keep the locally cached avatar file across refreshes.
                            val next = if (preserved.avatarLocalUri != null) {
                                contact.copy(avatarLocalUri = preserved.avatarLocalUri)
                            } else {
                                contact
                            }
                            // An entry is written only when the data class differs, so unchanged
                            // rows are not rewritten.
                            if (preserved != next) contacts[index] = next
                        } else {
                            contacts.add(contact)
                        }
                    }
                    lastContactsLoadAtMs = System.currentTimeMillis()
                    saveAsync()
                }
                // Avatar downloads are queued from the worker thread with the raw remote list,
                // without waiting for the posted merge to run.
                downloadContactAvatars(token, remote)
            }.exceptionOrNull()?.let { R.string.failed_to_load_contacts }
            // This is posted after the merge on the same handler, so loading clears only once the
            // merge has been applied.
            mainHandler.post {
                if (generation != loadGeneration) return@post
                contactsErrorRes.value = errorRes
                contactsLoading.value = false
            }
        }.start()
    }

    fun addContactRemote(lookup: String, onResult: (Int?) -> Unit) {
        val trimmed = lookup.trim()
        if (trimmed.isBlank()) {
            onResult(null)
            return
        }
        // For example, "@ana" is a handle, "v12" is a vaskId and "Vera" is a name because it has
        // no digit. The same trimmed text is sent in every case.
        lastContactLookupType = when {
            trimmed.startsWith("@") -> "handle"
            trimmed.startsWith("V", ignoreCase = true) && trimmed.any { it.isDigit() } -> "vaskId"
            else -> "name"
        }
        lastContactAddStatus = "started"
        val token = tokenProvider.invoke() ?: run {
            lastContactAddStatus = "session_expired"
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val result = runCatching {
                val contact = contactRepository.addContact(token, trimmed)
                // A null from the repository counts as a failure even though nothing was thrown.
                if (contact == null) {
                    R.string.failed_to_add_contact
                } else {
                    mainHandler.post {
                        upsertContact(contact)
                        save()
                    }
                    // The avatar downloads on this worker thread rather than the pool, so onResult
                    // waits for it.
                    if (avatarCache.needsDownload(contact)) {
                        downloadContactAvatar(token, contact)
                    }
                    null
                }
            }.getOrElse { error ->
                if (error is VaskHttpException && error.statusCode == 404) {
                    R.string.contact_not_found
                } else {
                    R.string.failed_to_add_contact
                }
            }
            mainHandler.post {
                // On failure the status holds the resolved message text rather than the resource
                // id.
                lastContactAddStatus = result?.let(stringFor) ?: "success"
                onResult(result)
            }
        }.start()
    }

    fun contact(id: String): VaskContact? =
        contacts.firstOrNull { it.id == id }

    fun contactForUserId(userId: String): VaskContact? =
        contacts.firstOrNull { it.targetUserId == userId || it.id == userId }

    fun applyRemoteProfileUpdate(userJson: JSONObject) {
        // Blank fields keep their current values, so this path cannot clear a field.
        val userId = userJson.optString("id").takeIf { it.isNotBlank() } ?: return
        val index = contacts.indexOfFirst { it.targetUserId == userId }
        if (index < 0) return
        val current = contacts[index]
        val next = current.copy(
            displayName = userJson.optString("displayName").takeIf { it.isNotBlank() } ?: current.displayName,
            handle = userJson.optString("handle").takeIf { it.isNotBlank() } ?: current.handle,
            avatarUrl = userJson.optString("avatarUrl").takeIf { it.isNotBlank() } ?: current.avatarUrl
        )
        contacts[index] = next
        saveAsync()
        val token = tokenProvider.invoke() ?: return
        // The download is queued without checking needsDownload, unlike the load path.
        avatarDownloadExecutor.execute { downloadContactAvatar(token, next) }
    }

    fun upsertContact(contact: VaskContact) {
        val index = contacts.indexOfFirst { it.id == contact.id }
        if (index >= 0) {
            val existing = contacts[index]
            // Null avatar fields in the incoming contact keep the existing ones, while every other
            // field is overwritten.
            contacts[index] = contact.copy(
                avatarUrl = contact.avatarUrl ?: existing.avatarUrl,
                avatarLocalUri = contact.avatarLocalUri ?: existing.avatarLocalUri
            )
        } else {
            contacts.add(0, contact)
        }
    }

    fun downloadContactAvatars(token: String, remoteContacts: List<VaskContact>) {
        remoteContacts
            .filter { avatarCache.needsDownload(it) }
            .forEach { contact ->
                avatarDownloadExecutor.execute { downloadContactAvatar(token, contact) }
            }
    }

    fun warmAvatarCache() {
        val token = tokenProvider.invoke() ?: return
        // The copy gives the pool a snapshot instead of the live state list.
        downloadContactAvatars(token, contacts.toList())
    }

    private fun downloadContactAvatar(token: String, contact: VaskContact) {
        val avatar = avatarCache.downloadContactAvatar(token, contact) ?: return
        mainHandler.post {
            // The contact is found again by id because the list may have changed during the
            // download, and if it was removed the result is dropped.
            val index = contacts.indexOfFirst { it.id == avatar.contactId }
            if (index >= 0) {
                contacts[index] = contacts[index].copy(
                    avatarUrl = avatar.avatarUrl,
                    avatarLocalUri = avatar.localUri
                )
                saveAsync()
            }
        }
    }
}
