/*
 * Builds the body of a vault detail screen as a composable column lambda. It shows an empty state
 * for a missing vault; otherwise it shows the vault card, a pinned strip, upload progress, the
 * item list with its loading, error and empty states, and a text and voice composer. The caller
 * passes in MutableState holders that the UI reads and the private helpers write back into: error
 * resources, the pending voice clip, the saving flag, the reader session and the delete request.
 * Remote store calls report through callbacks with a nullable string resource id, and the helpers
 * treat null as success.
 */
package com.lorranex.android.vault

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.call.VaskAudioRecorder
import com.lorranex.android.contacts.VaskInlineErrorIndicator
import com.lorranex.android.contacts.VaskInlineRefreshIndicator
import com.lorranex.android.contacts.VaskLoadingCard
import com.lorranex.android.contacts.VaskRemoteErrorCard
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVault
import com.lorranex.android.data.VaskVaultItem
import com.lorranex.android.translator.StandaloneSessionRecord
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskEmptyState
import java.io.File

internal fun VaskVaultScreensVaultDetailScreenClosure8(
    vault: VaskVault?,
    pinnedItems: List<VaskVaultItem>,
    store: VaskLocalDataStore,
    privateBrowserUrlState: MutableState<String>,
    context: Context,
    errorResState: MutableState<Int?>,
    previewImageUriState: MutableState<String?>,
    player: VaskAudioPlayer,
    items: List<VaskVaultItem>,
    vaultId: String,
    draftState: MutableState<String>,
    recorder: VaskAudioRecorder,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isSavingState: MutableState<Boolean>,
    readerSessionState: MutableState<StandaloneSessionRecord?>,
    itemPendingDeleteState: MutableState<VaskVaultItem?>,
    pendingVoiceState: MutableState<Pair<File, Long>?>,
    showAttachMenuState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = vaultDetail@{
    if (vault == null) {
        VaskEmptyState(Icons.Filled.Warning, R.string.vault_unavailable, null)
        // The labelled return leaves the whole column lambda, so nothing below renders when vault
        // is null.
        return@vaultDetail
    }
    VaskCard(VaskVaultScreensVaultDetailScreenClosure8x1(vault))
    if (pinnedItems.isNotEmpty()) {
        // The captured objects are the remember keys, so the strip's open callback stays the same
        // across recompositions and is rebuilt only when one of them changes.
        val openPinned = remember(store, privateBrowserUrlState, context, errorResState, previewImageUriState, player) {
            VaskVaultScreensVaultDetailScreenClosure8x2x1(
                store,
                privateBrowserUrlState,
                context,
                player,
                errorResState,
                previewImageUriState,
            )
        }
        VaultPinnedStrip(pinnedItems, openPinned)
    }
    if (store.attachmentUploading.value) {
        VaskCard {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
    errorResState.value?.let { errorRes ->
        VaskRemoteErrorCard(errorRes, null)
    }
    // Branch order matters: the full loading, error and empty cards appear only while items is
    // empty. Once items exist, loading and errors show as inline indicators above the list, so the
    // loaded items stay visible. For example, an error with three items shows the inline error
    // plus the three cards.
    if (store.vaultItemsLoading.value && items.isEmpty()) {
        VaskLoadingCard()
    } else if (store.vaultItemsErrorRes.value != null && items.isEmpty()) {
        // The value was just checked as non-null, so the fallback only gives the compiler a
        // non-null Int.
        val errorRes = store.vaultItemsErrorRes.value ?: R.string.failed_to_load_vault_items
        val onRetry = remember(store, vaultId) {
            { store.loadVaultItemsRemote(vaultId, true) }
        }
        VaskRemoteErrorCard(errorRes, onRetry)
    } else if (items.isEmpty()) {
        VaskEmptyState(Icons.Filled.Lock, R.string.no_vault_items_yet, null)
    } else {
        if (store.vaultItemsLoading.value) {
            VaskInlineRefreshIndicator()
        }
        store.vaultItemsErrorRes.value?.let { errorRes ->
            VaskInlineErrorIndicator(errorRes)
        }
        items.forEach { vaultItem ->
            val onOpen = remember(store, privateBrowserUrlState, context, errorResState, previewImageUriState, player, vaultItem) {
                {
                    openItemFromCard(
                        vaultItem,
                        store,
                        privateBrowserUrlState,
                        context,
                        player,
                        errorResState,
                        previewImageUriState,
                    )
                }
            }
            // Opening the reader only stores the chosen session in readerSessionState.
            val onOpenReader = remember {
                { session: StandaloneSessionRecord -> readerSessionState.value = session }
            }
            val onTogglePin = remember(store, vaultId, vaultItem, errorResState) {
                { pinItem(store, vaultId, vaultItem, errorResState) }
            }
            // Nothing is deleted here: the item is only recorded in itemPendingDeleteState.
            val onDelete = remember(vaultItem) {
                { requestDelete(vaultItem, itemPendingDeleteState) }
            }
            VaultItemCard(
                vaultItem,
                player,
                onOpen,
                onOpenReader,
                onTogglePin,
                onDelete,
            )
        }
    }
    val draft = draftState.value
    // take truncates rather than rejecting: a 4500-character paste keeps its first 4000
    // characters.
    val onDraftChange = remember(draftState) {
        // Drafts are capped at 4000 characters.
        { text: String -> draftState.value = text.take(4000) }
    }
    // The composer counts as busy while a text save or an attachment upload is running.
    val isBusy = isSavingState.value || store.attachmentUploading.value
    val recording = recorder.isRecording
    val recordingSeconds = recorder.durationSeconds
    val pendingVoice = pendingVoiceState.value
    val onAttach = remember {
        { showAttachMenuState.value = true }
    }
    val onToggleRecording = remember(recorder, player, context, store, errorResState, micPermissionLauncher) {
        {
            toggleVoiceRecording(
                recorder,
                player,
                context,
                store,
                micPermissionLauncher,
                pendingVoiceState,
                errorResState,
            )
        }
    }
    val onDiscardVoice = remember {
        {
            // The recorded file is deleted from disk before the state is cleared. The safe calls
            // skip the delete when no clip is pending.
            pendingVoiceState.value?.first?.delete()
            pendingVoiceState.value = null
        }
    }
    val onSendVoice = remember(store, vaultId, errorResState) {
        { uploadVoice(pendingVoiceState, store, vaultId, errorResState) }
    }
    val onSave = remember(isSavingState, errorResState, store, vaultId, draftState) {
        { saveTextItem(store, vaultId, isSavingState, errorResState, draftState) }
    }
    VaultComposerCardAndroid(
        draft,
        onDraftChange,
        isBusy,
        recording,
        recordingSeconds,
        pendingVoice,
        onAttach,
        onToggleRecording,
        onDiscardVoice,
        onSendVoice,
        onSave,
    )
}

private fun openItemFromCard(
    item: VaskVaultItem,
    store: VaskLocalDataStore,
    privateBrowserUrl: MutableState<String>,
    context: Context,
    audioPlayer: VaskAudioPlayer,
    errorRes: MutableState<Int?>,
    previewImageUri: MutableState<String?>,
) {
    // Forwards to openVaultItem, which takes the item as its last argument.
    openVaultItem(
        store,
        privateBrowserUrl,
        context,
        audioPlayer,
        errorRes,
        previewImageUri,
        item,
    )
}

private fun pinItem(
    store: VaskLocalDataStore,
    vaultId: String,
    item: VaskVaultItem,
    errorRes: MutableState<Int?>,
) {
    // Asks for the opposite of the item's current pinned flag. The callback result overwrites
    // errorRes, so a successful pin also clears an earlier error.
    store.pinVaultItemRemote(vaultId, item.id, !item.isPinned) { result: Int? ->
        errorRes.value = result
    }
}

private fun requestDelete(
    item: VaskVaultItem,
    pendingDelete: MutableState<VaskVaultItem?>,
) {
    pendingDelete.value = item
}

private fun toggleVoiceRecording(
    recorder: VaskAudioRecorder,
    audioPlayer: VaskAudioPlayer,
    context: Context,
    store: VaskLocalDataStore,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingVoice: MutableState<Pair<File, Long>?>,
    errorRes: MutableState<Int?>,
) {
    // A tap while recording stops the recorder and keeps its file and duration pair as the pending
    // clip, waiting to be sent or discarded.
    if (recorder.isRecording) {
        pendingVoice.value = recorder.stop()
        return
    }
    // Before a new recording starts, playback is stopped and the pending clip is cleared from
    // state.
    audioPlayer.stop()
    pendingVoice.value = null
    // Recording starts at once only when RECORD_AUDIO is already granted. Otherwise this call only
    // launches the permission request and does not start recording.
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        // start returns false on failure, and the composer then shows the recording-failed error.
        if (!recorder.start(store.newAudioFile())) {
            errorRes.value = R.string.error_recording_failed
        }
    } else {
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun uploadVoice(
    pendingVoice: MutableState<Pair<File, Long>?>,
    store: VaskLocalDataStore,
    vaultId: String,
    errorRes: MutableState<Int?>,
) {
    // Destructures the pending clip. With no clip pending, it returns without uploading.
    val (file, durationSeconds) = pendingVoice.value ?: return
    store.uploadVaultAudioAttachment(file, durationSeconds, vaultId) { result: Int? ->
        errorRes.value = result
        // Only success clears the clip, so after a failure the same file and duration stay ready
        // for another send.
        if (result == null) {
            pendingVoice.value = null
        }
    }
}

private fun saveTextItem(
    store: VaskLocalDataStore,
    vaultId: String,
    isSaving: MutableState<Boolean>,
    errorRes: MutableState<Int?>,
    draft: MutableState<String>,
) {
    // Blocks double submits: while a save is in flight, more taps return at once.
    if (isSaving.value) {
        return
    }
    isSaving.value = true
    // Clears any earlier error before the request, so an old message does not stay up during the
    // new attempt.
    errorRes.value = null
    store.createVaultTextItemRemote(vaultId, draft.value) { result: Int? ->
        errorRes.value = result
        isSaving.value = false
        if (result == null) {
            // The draft is emptied only on success, so a failed save keeps the text for a retry.
            draft.value = ""
        }
    }
}
