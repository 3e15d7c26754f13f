/*
 * Keeps Compose-observable lists of vaults and vault items in step with a remote backend, and
 * exposes the load, create, pin, delete, upload and download operations that change them. Each
 * remote operation reads the token on the calling thread, does its blocking repository or client
 * call on a new background Thread, and posts every list mutation and callback back through
 * mainHandler. State is therefore only changed inside handler posts. A load-generation counter,
 * bumped by clear(), makes loads that are still in flight drop their results. Successful changes
 * end with save() or saveAsync() so the caller can persist the new state.
 */
package com.lorranex.android.vault

import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.R
import com.lorranex.android.data.VaskAttachmentRepository
import com.lorranex.android.data.VaskVault
import com.lorranex.android.data.VaskVaultItem
import com.lorranex.android.data.VaskVaultRepository
import com.lorranex.android.data.previewText
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.ui.sanitizeFileName
import java.io.File
import java.time.Instant

/**
 * Vaults/vault-item state + remote/attachment operations. Owns the vault mutable state lists plus
 * the vault-load cache timestamps, and holds the vault/attachment repositories and the
 * VaskBackendClient (30s vault-list throttle, 30s per-vault-item throttle, id-based reconciliation).
 *
 * - setAttachmentUploading: sets the attachment-uploading flag while an upload runs.
 * - audioDurationSeconds: computes an audio duration on download.
 * - save(): persists the current state.
 * - saveAsync(): persists the current state after vault-list/item loads.
 */
class VaskVaultController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val vaultRepository: VaskVaultRepository,
    private val attachmentRepository: VaskAttachmentRepository,
    private val setAttachmentUploading: (Boolean) -> Unit,
    private val audioDurationSeconds: (File) -> Long?,
    private val save: () -> Unit,
    private val saveAsync: () -> Unit,
    private val backendClient: VaskBackendClient? = null,
) {
    /**
     * Vaults shown in the UI. Refreshes replace the whole list, and single-vault changes replace
     * or insert one entry.
     */
    val vaults = mutableStateListOf<VaskVault>()
    /**
     * Items for every vault share one flat list. vaultItemsFor() filters and sorts it for a single
     * vault.
     */
    val vaultItems = mutableStateListOf<VaskVaultItem>()
    val vaultsLoading = mutableStateOf(false)
    /**
     * A single flag covers all vaults, so while one vault's items are loading, a load request for
     * any other vault is dropped rather than queued.
     */
    val vaultItemsLoading = mutableStateOf(false)
    /**
     * These hold string resource ids rather than messages. Null means there is no error to show.
     */
    val vaultsErrorRes = mutableStateOf<Int?>(null)
    val vaultItemsErrorRes = mutableStateOf<Int?>(null)

    /**
     * When this is 0, now minus 0 always exceeds the throttle window, so the next non-forced load
     * runs unless seedLastLoadAt() has set a real time.
     */
    private var lastVaultsLoadAtMs = 0L
    /**
     * Item-load times are keyed by vault id. A missing key reads as 0, which never blocks a load.
     */
    private val lastVaultItemsLoadAtMs = mutableMapOf<String, Long>()
    /**
     * Each load captures this value when it starts, and its posted result is applied only if the
     * value has not changed since.
     */
    private var loadGeneration = 0

    /** Seed the vaults-list throttle timestamp. */
    fun seedLastLoadAt(ms: Long) {
        lastVaultsLoadAtMs = ms
    }

    /**
     * Resets every list, flag, error and timestamp. Incrementing the generation last means that
     * results from loads started earlier are discarded when they arrive.
     */
    fun clear() {
        vaults.clear()
        vaultItems.clear()
        vaultsLoading.value = false
        vaultItemsLoading.value = false
        vaultsErrorRes.value = null
        vaultItemsErrorRes.value = null
        lastVaultsLoadAtMs = 0L
        lastVaultItemsLoadAtMs.clear()
        loadGeneration++
    }

    /**
     * Swaps in both lists wholesale. Throttle timestamps and loading flags are left untouched.
     */
    fun replaceLocal(localVaults: List<VaskVault>, localVaultItems: List<VaskVaultItem>) {
        vaults.clear()
        vaults.addAll(localVaults)
        vaultItems.clear()
        vaultItems.addAll(localVaultItems)
    }

    fun vault(id: String): VaskVault? = vaults.firstOrNull { it.id == id }

    /**
     * The sort is by createdAt, so callers get oldest first whatever order the items sit in the
     * shared list.
     */
    fun vaultItemsFor(vaultId: String): List<VaskVaultItem> =
        vaultItems
            .filter { it.vaultId == vaultId }
            .sortedBy { it.createdAt }

    fun loadVaultsRemote(force: Boolean = false) {
        val token = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        // A load is skipped only when it is not forced, the list is non-empty and the last load is
        // under 30 s old. For example, last load at 100_000 ms and now at 120_000 ms gives 20_000
        // < 30_000, so it is skipped.
        if (!force && vaults.isNotEmpty() && now - lastVaultsLoadAtMs < VAULT_LOAD_THROTTLE_MS) return
        if (vaultsLoading.value) return
        vaultsLoading.value = true
        vaultsErrorRes.value = null
        // The generation is captured on the calling thread before the worker starts.
        val generation = loadGeneration
        Thread {
            val result = runCatching {
                val loadedVaults = vaultRepository.fetchVaults(token)
                // Both posts go to the same handler in order, so the list update runs before the
                // loading flag is cleared.
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    vaults.clear()
                    vaults.addAll(loadedVaults)
                    lastVaultsLoadAtMs = System.currentTimeMillis()
                    saveAsync()
                }
            }
            // Any exception from fetchVaults marks the load as failed, and no data post was made
            // in that case.
            val errorRes = if (result.isFailure) R.string.failed_to_load_vaults else null
            mainHandler.post {
                if (generation != loadGeneration) return@post
                vaultsErrorRes.value = errorRes
                vaultsLoading.value = false
            }
        }.start()
    }

    fun createVaultRemote(title: String, onResult: (VaskVault?, errorRes: Int?) -> Unit) {
        val cleanTitle = title.trim()
        // A blank title is not treated as an error: the callback gets (null, null) and no request
        // is sent.
        if (cleanTitle.isBlank()) {
            onResult(null, null)
            return
        }
        val token = tokenProvider() ?: run {
            onResult(null, R.string.session_expired)
            return
        }
        Thread {
            var created: VaskVault? = null
            val error = runCatching {
                created = vaultRepository.createVault(token, cleanTitle)
                // A null result without an exception still reports failure, with created left
                // null.
                if (created == null) R.string.failed_to_create_vault else null
            }.getOrElse { R.string.failed_to_create_vault }
            // This post runs the upsert and save before onResult, so the callback sees the updated
            // list.
            mainHandler.post {
                created?.let {
                    upsertVault(it)
                    save()
                }
                onResult(created, error)
            }
        }.start()
    }

    fun loadVaultItemsRemote(vaultId: String, force: Boolean = false) {
        val token = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        // A vault that has no items in memory is always fetched, whatever its timestamp.
        val alreadyLoaded = vaultItems.any { it.vaultId == vaultId }
        if (
            !force &&
            alreadyLoaded &&
            now - (lastVaultItemsLoadAtMs[vaultId] ?: 0L) < VAULT_LOAD_THROTTLE_MS
        ) return
        if (vaultItemsLoading.value) return
        vaultItemsLoading.value = true
        vaultItemsErrorRes.value = null
        val generation = loadGeneration
        Thread {
            val result = runCatching {
                val items = vaultRepository.fetchItems(token, vaultId)
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    // Only this vault's items are replaced. Other vaults' items in the shared list
                    // are kept.
                    vaultItems.removeAll { it.vaultId == vaultId }
                    vaultItems.addAll(items)
                    lastVaultItemsLoadAtMs[vaultId] = System.currentTimeMillis()
                    saveAsync()
                }
            }
            val errorRes = if (result.isFailure) R.string.failed_to_load_vault_items else null
            mainHandler.post {
                if (generation != loadGeneration) return@post
                vaultItemsErrorRes.value = errorRes
                vaultItemsLoading.value = false
            }
        }.start()
    }

    fun createVaultTextItemRemote(vaultId: String, text: String, onResult: (errorRes: Int?) -> Unit) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) {
            onResult(null)
            return
        }
        val token = tokenProvider() ?: run {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val error = runCatching {
                val item = vaultRepository.createTextItem(token, vaultId, cleanText)
                if (item == null) {
                    R.string.failed_to_create_vault_item
                } else {
                    // The state update is posted before onResult's post, so the callback runs
                    // after the item and vault summary have changed.
                    mainHandler.post {
                        addOrReplaceItem(item)
                        updateVaultAfterItemAdded(vaultId, item)
                        save()
                    }
                    null
                }
            }.getOrElse { R.string.failed_to_create_vault_item }
            mainHandler.post { onResult(error) }
        }.start()
    }

    fun pinVaultItemRemote(vaultId: String, itemId: String, pinned: Boolean, onResult: (errorRes: Int?) -> Unit = {}) {
        val token = tokenProvider() ?: run {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val error = runCatching {
                val item = vaultRepository.setPinned(token, vaultId, itemId, pinned)
                if (item == null) {
                    R.string.failed_to_load_vault_items
                } else {
                    mainHandler.post {
                        addOrReplaceItem(item)
                        // This must follow addOrReplaceItem, because the pinned count is recounted
                        // from the updated item list.
                        updateVaultAfterPinChange(vaultId)
                        save()
                    }
                    null
                }
            }.getOrElse { R.string.failed_to_load_vault_items }
            mainHandler.post { onResult(error) }
        }.start()
    }

    fun deleteVaultRemote(vaultId: String, onResult: (errorRes: Int?) -> Unit = {}) {
        val token = tokenProvider() ?: run {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val result = runCatching {
                // A missing backend client and a null deleteVault result both throw here, so both
                // end up as failed_to_delete_vault.
                val client = backendClient ?: error("Backend client unavailable")
                client.deleteVault(token, vaultId) ?: error("Backend client unavailable")
                mainHandler.post {
                    // The vault and all of its items are removed locally only after the remote
                    // delete has returned without an exception.
                    vaults.removeAll { it.id == vaultId }
                    vaultItems.removeAll { it.vaultId == vaultId }
                    save()
                }
            }
            val error = if (result.isFailure) R.string.failed_to_delete_vault else null
            mainHandler.post { onResult(error) }
        }.start()
    }

    fun deleteVaultItemRemote(vaultId: String, itemId: String, onResult: (errorRes: Int?) -> Unit = {}) {
        val token = tokenProvider() ?: run {
            onResult(R.string.session_expired)
            return
        }
        Thread {
            val result = runCatching {
                vaultRepository.deleteItem(token, vaultId, itemId)
                mainHandler.post {
                    // The item is removed before the vault summary is recomputed, so the
                    // remaining-items preview no longer includes it.
                    vaultItems.removeAll { it.id == itemId }
                    updateVaultAfterItemDeleted(vaultId)
                    save()
                }
            }
            val error = if (result.isFailure) R.string.failed_to_load_vault_items else null
            mainHandler.post { onResult(error) }
        }.start()
    }

    fun uploadVaultAttachment(
        uri: Uri,
        displayName: String,
        contentType: String,
        vaultId: String,
        onResult: (errorRes: Int?) -> Unit,
    ) {
        val token = tokenProvider() ?: run {
            onResult(R.string.session_expired)
            return
        }
        // The uploading flag is set on the calling thread and cleared in the final post, which
        // runs whether the upload succeeds, is rejected or throws.
        setAttachmentUploading(true)
        Thread {
            val error = runCatching {
                val result = attachmentRepository.uploadVaultAttachment(token, uri, displayName, contentType, vaultId)
                // Status checks run in order: 413 and 415 get their own messages, any other
                // non-2xx is a generic failure, and a 2xx with no item also fails.
                when {
                    result.statusCode == 413 -> R.string.attachment_too_large
                    result.statusCode == 415 -> R.string.attachment_type_unsupported
                    result.statusCode !in 200..299 -> R.string.failed_to_upload_attachment
                    result.item == null -> R.string.failed_to_upload_attachment
                    else -> {
                        mainHandler.post {
                            addOrReplaceItem(result.item)
                            updateVaultAfterItemAdded(vaultId, result.item)
                            save()
                        }
                        null
                    }
                }
            }.getOrElse { R.string.failed_to_upload_attachment }
            mainHandler.post {
                setAttachmentUploading(false)
                onResult(error)
            }
        }.start()
    }

    /**
     * The file is wrapped as a file Uri with a fixed audio/mp4 type, so it goes through the same
     * upload flag and status mapping as any other attachment.
     */
    fun uploadVaultAudioAttachment(file: File, duration: Long, vaultId: String, onResult: (errorRes: Int?) -> Unit) {
        uploadVaultAttachment(
            uri = Uri.fromFile(file),
            displayName = file.name,
            contentType = "audio/mp4",
            vaultId = vaultId,
            onResult = onResult,
        )
    }

    fun downloadVaultAttachment(item: VaskVaultItem, onResult: (localUri: Uri?, errorRes: Int?) -> Unit) {
        // A stored localUri is reused only if its file still exists. Otherwise the attachment is
        // downloaded again.
        if (!item.localUri.isNullOrBlank() && File(Uri.parse(item.localUri).path.orEmpty()).exists()) {
            onResult(Uri.parse(item.localUri), null)
            return
        }
        val token = tokenProvider()
        val attachmentId = item.attachmentId
        // Without a token or an attachment id the download cannot run, so the callback fails at
        // once.
        if (token == null || attachmentId == null) {
            onResult(null, R.string.failed_to_download_attachment)
            return
        }
        Thread {
            val localUri = runCatching {
                val downloadedUri = attachmentRepository.downloadAttachment(
                    token = token,
                    attachmentId = attachmentId,
                    fileName = sanitizeFileName(item.fileName ?: "vault-attachment"),
                    subdirectory = "vault-attachments",
                )
                if (downloadedUri != null) {
                    val localUriString = downloadedUri.toString()
                    // Duration is inferred only for audio items, on the worker thread, from the
                    // downloaded file's path.
                    val inferredDuration = if (item.isAudio) {
                        audioDurationSeconds(File(downloadedUri.path.orEmpty()))
                    } else {
                        null
                    }
                    mainHandler.post {
                        // The item is looked up by id at post time. If it was removed in the
                        // meantime, nothing is updated or saved, but the caller still receives the
                        // Uri.
                        val index = vaultItems.indexOfFirst { it.id == item.id }
                        if (index >= 0) {
                            vaultItems[index] = vaultItems[index].copy(
                                localUri = localUriString,
                                duration = vaultItems[index].duration?.takeIf { it > 0L } ?: inferredDuration,
                            )
                            save()
                        }
                    }
                }
                downloadedUri
            }.getOrNull()
            mainHandler.post {
                onResult(localUri, if (localUri == null) R.string.failed_to_download_attachment else null)
            }
        }.start()
    }

    // Replaces the vault with the same id in place, or inserts it at the top.
    fun upsertVault(vault: VaskVault) {
        val index = vaults.indexOfFirst { it.id == vault.id }
        // New vaults go to index 0, so a freshly created vault appears first until the next full
        // load reorders the list.
        if (index >= 0) vaults[index] = vault else vaults.add(0, vault)
    }

    /**
     * The item is removed by id, then appended. Its position in the shared list changes, but
     * vaultItemsFor() reorders by createdAt.
     */
    private fun addOrReplaceItem(item: VaskVaultItem) {
        vaultItems.removeAll { it.id == item.id }
        vaultItems.add(item)
    }

    private fun updateVaultAfterItemAdded(vaultId: String, item: VaskVaultItem) {
        // If the vault is not loaded locally, its summary is left alone. The same guard applies in
        // the other update helpers.
        val index = vaults.indexOfFirst { it.id == vaultId }
        if (index >= 0) {
            // itemCount goes up by one, and the new item becomes the preview and sets the vault's
            // updatedAt.
            vaults[index] = vaults[index].copy(
                itemCount = vaults[index].itemCount + 1,
                latestPreview = item.previewText(),
                updatedAt = item.createdAt,
            )
        }
    }

    private fun updateVaultAfterPinChange(vaultId: String) {
        val index = vaults.indexOfFirst { it.id == vaultId }
        if (index >= 0) {
            vaults[index] = vaults[index].copy(
                pinnedCount = vaultItems.count { it.vaultId == vaultId && it.isPinned },
                updatedAt = Instant.now().toString(),
            )
        }
    }

    private fun updateVaultAfterItemDeleted(vaultId: String) {
        val index = vaults.indexOfFirst { it.id == vaultId }
        if (index >= 0) {
            // This runs after the item has been removed, so the last remaining item by createdAt
            // becomes the new preview, or null if none remain.
            val remainingItems = vaultItemsFor(vaultId)
            vaults[index] = vaults[index].copy(
                itemCount = maxOf(0, vaults[index].itemCount - 1),
                pinnedCount = vaultItems.count { it.vaultId == vaultId && it.isPinned },
                latestPreview = remainingItems.lastOrNull()?.previewText(),
                updatedAt = Instant.now().toString(),
            )
        }
    }

    companion object {
        /**
         * This is a 30-second window, shared by the vault-list throttle and the per-vault item
         * throttle.
         */
        private const val VAULT_LOAD_THROTTLE_MS = 30_000L
    }
}
