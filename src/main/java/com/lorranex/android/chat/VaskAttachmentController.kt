/*
 * Uploads and downloads chat attachments on worker threads and keeps the in-memory message list
 * and a diagnostics snapshot in step with the results. Work starts on the calling thread, blocking
 * network and MediaPlayer calls run on a new Thread, and results come back through mainHandler,
 * where the list from messages() is edited in place by index and saveAsync() is requested.
 * lastAttachmentDiagnostics is an immutable snapshot that each step replaces with a copy, so later
 * steps keep fields set by earlier ones. Voice notes add their own status fields, which the
 * record* methods update as recording, sending and playback happen.
 */
package com.lorranex.android.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import com.lorranex.android.R
import com.lorranex.android.data.VaskAttachmentRepository
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.isVideoAttachment
import com.lorranex.android.diagnostics.AndroidAttachmentDiagnostics
import com.lorranex.android.ui.sanitizeFileName
import com.lorranex.android.ui.toFilePath
import java.io.File
import java.util.Locale

class VaskAttachmentController(
    private val context: Context,
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val currentUserId: () -> String,
    private val attachmentRepository: VaskAttachmentRepository,
    private val messages: () -> MutableList<VaskMessage>,
    private val appendMessage: (VaskMessage) -> Unit,
    private val saveAsync: () -> Unit
) {
    /**
     * Set to true just before an upload thread starts, and back to false only inside the final
     * main-thread post of that upload.
     */
    val attachmentUploading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Replaced, never mutated: each update copies the current snapshot with a few fields changed.
     * The success branch of uploadAttachment writes it from the worker thread; every other write
     * in this class happens on the thread that calls the method or in a mainHandler post.
     */
    var lastAttachmentDiagnostics = AndroidAttachmentDiagnostics()
        private set

    var lastVoicePermission = "unknown"
        private set

    var lastVoiceUploadStatus = "not_started"
        private set

    var lastVoicePlaybackStarted = false
        private set

    var lastVoicePlaybackError: String? = null
        private set

    var lastVoiceRecordingDurationSeconds: Long? = null
        private set

    /**
     * Attachment ids that have a prefetch download in progress. Set.add returning false is how
     * prefetchChatPreviews skips an id that is already downloading. The id is removed in the
     * download callback, which runs either synchronously on a cache hit or later in a main-thread
     * post.
     */
    private val prefetchingAttachmentIds = mutableSetOf<String>()

    fun uploadAttachment(
        uri: Uri,
        displayName: String,
        contentType: String,
        chatId: String,
        durationSeconds: Int? = null,
        caption: String? = null,
        onResult: (Int?) -> Unit
    ) {
        // With no token, the previous snapshot is kept and only partly overwritten,
        // attachmentUploading is never raised, and onResult runs synchronously with a string
        // resource id.
        val token = tokenProvider() ?: run {
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                selectedMimeType = contentType,
                selectedName = sanitizeFileName(displayName),
                uploadStatus = "session_expired",
                lastError = context.getString(R.string.session_expired)
            )
            onResult(R.string.session_expired)
            return
        }
        // The size is read on the calling thread. A fresh snapshot then replaces the old one, so
        // download and voice fields from earlier operations are cleared.
        val sizeBytes = attachmentRepository.selectedSizeBytes(uri)
        lastAttachmentDiagnostics = AndroidAttachmentDiagnostics(
            selectedMimeType = contentType,
            selectedSizeBytes = sizeBytes,
            selectedName = sanitizeFileName(displayName),
            uploadStatus = "started"
        )
        attachmentUploading.value = true
        Thread {
            // The block yields null on success or a string resource id describing the failure. Any
            // exception thrown by the repository becomes the generic upload-failure message.
            val uploadError = runCatching {
                val result = attachmentRepository.uploadChatAttachment(
                    token = token,
                    uri = uri,
                    displayName = displayName,
                    contentType = contentType,
                    chatId = chatId,
                    currentUserId = currentUserId(),
                    durationSeconds = durationSeconds,
                    caption = caption
                )
                // Order matters: 413 and 415 are tested before the general non-2xx check. For
                // example, 413 gives attachment_too_large, 404 gives the generic failure, and 201
                // without a message also gives the generic failure.
                when {
                    result.statusCode == 413 -> R.string.attachment_too_large
                    result.statusCode == 415 -> R.string.attachment_type_unsupported
                    result.statusCode !in 200..299 -> R.string.failed_to_upload_attachment
                    result.message == null -> R.string.failed_to_upload_attachment
                    else -> {
                        // This copy runs on the worker thread, before either main-thread post.
                        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                            uploadStatus = "http_${result.statusCode}",
                            backendAttachmentKind = result.message.kind.name.lowercase(Locale.ROOT),
                            backendContentType = result.message.attachmentContentType,
                            lastError = null
                        )
                        // Handler posts without delay run in order, so the new message is appended
                        // before the post below resets the flag and calls onResult.
                        mainHandler.post {
                            appendMessage(result.message)
                        }
                        null
                    }
                }
            }.getOrElse {
                R.string.failed_to_upload_attachment
            }
            // Runs for both success and failure. A failure overwrites uploadStatus and lastError,
            // while the success status set above is left in place.
            mainHandler.post {
                if (uploadError != null) {
                    lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                        uploadStatus = "failed",
                        lastError = context.getString(uploadError)
                    )
                }
                attachmentUploading.value = false
                onResult(uploadError)
            }
        }.start()
    }

    /**
     * Only file: URIs are converted, to a content URI under the authority
     * "<packageName>.fileprovider"; content: or any other scheme is returned unchanged. The file
     * must lie in a path that provider is configured to serve.
     */
    fun shareableAttachmentUri(uri: Uri): Uri {
        if (uri.scheme != "file") return uri
        val file = File(uri.path.orEmpty())
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * Voice notes are always sent as audio/mp4, with the Long duration narrowed to Int for the
     * upload call.
     */
    fun uploadAudioAttachment(
        file: File,
        duration: Long,
        chatId: String,
        onResult: (Int?) -> Unit
    ) {
        lastVoiceRecordingDurationSeconds = duration
        lastVoiceUploadStatus = "started"
        uploadAttachment(
            uri = Uri.fromFile(file),
            displayName = file.name,
            contentType = "audio/mp4",
            chatId = chatId,
            durationSeconds = duration.toInt()
        ) { error ->
            lastVoiceUploadStatus = error?.let { context.getString(it) } ?: "success"
            // lastVoiceUploadStatus holds either the localized error text or "success". The
            // voice-sent diagnostics are recorded only when there is no error.
            if (error == null) recordVoiceSent()
            onResult(error)
        }
    }

    /**
     * Tries three sources in order: the local URI stored on the message, a file the repository
     * already has on disk, and finally a network download. Only the last one runs on a worker
     * thread, so the first two call onResult synchronously.
     */
    fun downloadAttachment(
        message: VaskMessage,
        onResult: (Uri?, Int?) -> Unit
    ) {
        // attachmentLocalUri wins over audioLocalUri. The stored URI counts only if its path still
        // points to an existing file.
        val localUri = message.attachmentLocalUri ?: message.audioLocalUri
        if (localUri != null && File(Uri.parse(localUri).path.orEmpty()).exists()) {
            // Runs synchronously and may edit the message list and request a save on the calling
            // thread.
            rememberAudioDuration(message.id, localUri, message.duration)
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                downloadStatus = "local_cache_hit",
                previewPlaybackStatus = "ready"
            )
            onResult(Uri.parse(localUri), null)
            return
        }
        val existingFile = message.attachmentId?.let { attachmentId ->
            attachmentRepository.findExistingDownload(
                attachmentId = attachmentId,
                fileName = message.attachmentFileName ?: "vask-attachment"
            )
        }
        if (existingFile != null) {
            // The list update is posted, but onResult below runs immediately, so the caller sees
            // the URI before the message records it.
            mainHandler.post {
                val currentMessages = messages()
                val index = currentMessages.indexOfFirst { it.id == message.id }
                if (index >= 0) {
                    currentMessages[index] = currentMessages[index].copy(
                        attachmentLocalUri = existingFile.toString()
                    )
                    saveAsync()
                }
            }
            rememberAudioDuration(message.id, existingFile.toString(), message.duration)
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                downloadStatus = "local_disk_recovered",
                previewPlaybackStatus = "ready"
            )
            onResult(existingFile, null)
            return
        }
        // The token is checked only after both local lookups, so cached attachments open even
        // without a session.
        val token = tokenProvider()
        val attachmentId = message.attachmentId
        if (token == null || attachmentId == null) {
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                downloadStatus = if (token == null) "session_expired" else "missing_attachment_id",
                previewPlaybackStatus = "unavailable",
                lastError = context.getString(R.string.failed_to_download_attachment)
            )
            onResult(null, R.string.failed_to_download_attachment)
            return
        }
        // Download diagnostics are filled from the message's own metadata, not from the server
        // response.
        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
            selectedMimeType = message.attachmentContentType,
            selectedSizeBytes = message.attachmentByteSize,
            selectedName = message.attachmentFileName?.let { sanitizeFileName(it) },
            backendAttachmentKind = message.kind.name.lowercase(Locale.ROOT),
            backendContentType = message.attachmentContentType,
            downloadStatus = "started",
            previewPlaybackStatus = "loading"
        )
        Thread {
            val file = runCatching {
                attachmentRepository
                    .downloadAttachment(
                        token = token,
                        attachmentId = attachmentId,
                        fileName = sanitizeFileName(message.attachmentFileName ?: "vask-attachment"),
                        subdirectory = "attachments",
                        chatId = message.chatId
                    )
                    ?.also { downloaded ->
                        val downloadedUri = downloaded.toString()
                        // Probing the duration blocks in MediaPlayer.prepare, so it is done here
                        // on the worker thread before posting.
                        val recoveredDuration = if (message.kind == VaskMessageKind.Audio) {
                            audioDurationSeconds(File(downloaded.path.orEmpty()))
                        } else {
                            null
                        }
                        mainHandler.post {
                            val currentMessages = messages()
                            val index = currentMessages.indexOfFirst { it.id == message.id }
                            // The message is looked up again by id because the list may have
                            // changed since the download began. audioLocalUri is set only for
                            // audio messages, and a positive duration already stored is kept in
                            // preference to the recovered one.
                            if (index >= 0) {
                                currentMessages[index] = currentMessages[index].copy(
                                    audioLocalUri = if (currentMessages[index].kind == VaskMessageKind.Audio) {
                                        downloadedUri
                                    } else {
                                        currentMessages[index].audioLocalUri
                                    },
                                    attachmentLocalUri = downloadedUri,
                                    duration = currentMessages[index].duration?.takeIf { it > 0L }
                                        ?: recoveredDuration
                                )
                                saveAsync()
                            }
                        }
                    }
            }.getOrNull()
            // Posted after the list-update post, so the message already holds the new URI when
            // onResult runs. file is null both when the repository returns null and when it
            // throws.
            mainHandler.post {
                lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                    downloadStatus = if (file == null) "failed" else "success",
                    previewPlaybackStatus = if (file == null) "failed" else "ready",
                    lastError = if (file == null) {
                        context.getString(R.string.failed_to_download_attachment)
                    } else {
                        null
                    }
                )
                // lastVoicePlaybackError is touched only for audio messages.
                if (message.kind == VaskMessageKind.Audio) {
                    lastVoicePlaybackError = if (file == null) {
                        context.getString(R.string.failed_to_download_attachment)
                    } else {
                        null
                    }
                }
                onResult(
                    file,
                    if (file == null) R.string.failed_to_download_attachment else null
                )
            }
        }.start()
    }

    /**
     * A lighter download by id alone: it does not touch the message list or diagnostics, and a
     * blank sanitized name falls back to "vask-attachment". A cache hit or a missing token calls
     * onResult synchronously.
     */
    fun downloadAttachmentById(
        attachmentId: String,
        fileName: String,
        chatId: String,
        onResult: (Uri?, Int?) -> Unit
    ) {
        val safeFileName = sanitizeFileName(fileName)
        attachmentRepository.findExistingDownload(
            attachmentId = attachmentId,
            fileName = safeFileName.ifBlank { "vask-attachment" }
        )?.let {
            onResult(it, null)
            return
        }
        val token = tokenProvider() ?: run {
            onResult(null, R.string.session_expired)
            return
        }
        Thread {
            val file = runCatching {
                attachmentRepository.downloadAttachment(
                    token = token,
                    attachmentId = attachmentId,
                    fileName = safeFileName.ifBlank { "vask-attachment" },
                    subdirectory = "attachments",
                    chatId = chatId
                )
            }.getOrNull()
            mainHandler.post {
                onResult(
                    file,
                    if (file == null) R.string.failed_to_download_attachment else null
                )
            }
        }.start()
    }

    /**
     * The first pass fills in missing durations for audio messages that already have a local file.
     * The second pass downloads previews that are still missing, at most 12 after sorting.
     */
    fun prefetchChatPreviews(chatId: String) {
        messages()
            .filter { it.chatId == chatId && it.kind == VaskMessageKind.Audio }
            .forEach { message ->
                val localUri = message.audioLocalUri ?: message.attachmentLocalUri
                // A null or non-positive duration counts as unknown.
                if (!localUri.isNullOrBlank() && (message.duration ?: 0L) <= 0L) {
                    rememberAudioDuration(message.id, localUri, message.duration)
                }
            }
        messages()
            .filter { it.chatId == chatId && it.attachmentId != null }
            // Only attachments whose preview data is not yet available locally.
            .filter { message ->
                when (message.kind) {
                    VaskMessageKind.Image ->
                        message.attachmentLocalUri.isNullOrBlank()
                    // Audio is fetched when there is no local file or no usable duration, since
                    // the duration is recovered from the downloaded file.
                    VaskMessageKind.Audio ->
                        (message.audioLocalUri ?: message.attachmentLocalUri).isNullOrBlank() ||
                            (message.duration ?: 0L) <= 0L
                    // Video files are prefetched only up to 25 MiB, which is 26,214,400 bytes. An
                    // unknown size becomes Long.MAX_VALUE, so such files are skipped.
                    VaskMessageKind.File ->
                        message.isVideoAttachment &&
                            message.attachmentLocalUri.isNullOrBlank() &&
                            (message.attachmentByteSize ?: Long.MAX_VALUE) <= 25 * 1024 * 1024
                    else -> false
                }
            }
            .sortedWith(VaskAttachmentControllerPrefetchChatPreviewsInlinedSortedByDescendingClosure())
            .take(12)
            .forEach { message ->
                val attachmentId = message.attachmentId ?: return@forEach
                // Skips an id whose download is still in flight from an earlier call.
                if (!prefetchingAttachmentIds.add(attachmentId)) return@forEach
                downloadAttachment(message) { _, _ ->
                    prefetchingAttachmentIds.remove(attachmentId)
                }
            }
    }

    /**
     * Uses the given duration if it is positive, otherwise probes the local file, and returns
     * without change if neither works. For example, a duration of 0 with a 4.7 s file stores 4. An
     * existing positive duration is never overwritten.
     */
    fun rememberAudioDuration(messageId: String, localUri: String?, duration: Long? = null) {
        val durationSeconds = duration?.takeIf { it > 0L }
            ?: localUri?.toFilePath()?.let { audioDurationSeconds(File(it)) }
            ?: return
        val currentMessages = messages()
        val index = currentMessages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        if ((currentMessages[index].duration ?: 0L) > 0L) return
        currentMessages[index] = currentMessages[index].copy(duration = durationSeconds)
        saveAsync()
    }

    /**
     * A denial sets the sticky voiceRecorderPermissionDenied flag; granting later does not clear
     * it.
     */
    fun recordVoicePermissionForDiagnostics(granted: Boolean) {
        lastVoicePermission = if (granted) "granted" else "denied"
        if (!granted) {
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(voiceRecorderPermissionDenied = true)
        }
    }

    /**
     * Resets every per-recording voice field and lastError, so each new recording starts with
     * clean diagnostics.
     */
    fun recordVoiceRecordingStarted() {
        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
            voiceRecorderRecordingStarted = true,
            voiceRecorderAmplitudeUpdatesCount = 0L,
            voiceRecorderLastAmplitudeBucket = 0,
            voiceRecorderWaveformVisible = true,
            voiceRecorderRecordingStopped = false,
            voiceRecorderSent = false,
            lastError = null
        )
    }

    fun recordVoiceRecorderAmplitude(
        bucket: Int,
        count: Long,
        visible: Boolean
    ) {
        // The bucket is clamped to 0..10, so 14 is stored as 10 and -1 as 0. The count is stored
        // as given.
        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
            voiceRecorderAmplitudeUpdatesCount = count,
            voiceRecorderLastAmplitudeBucket = bucket.coerceIn(0, 10),
            voiceRecorderWaveformVisible = visible
        )
    }

    fun recordVoiceRecordingStopped() {
        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
            voiceRecorderWaveformVisible = false,
            voiceRecorderRecordingStopped = true
        )
    }

    fun recordVoiceSent() {
        lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
            voiceRecorderWaveformVisible = false,
            voiceRecorderSent = true
        )
    }

    /**
     * An error marks playback as failed, while a start without an error marks it as started.
     * started=false with no error changes only the two voice fields and clears
     * lastVoicePlaybackError.
     */
    fun recordVoicePlaybackForDiagnostics(started: Boolean, errorRes: Int? = null) {
        lastVoicePlaybackStarted = started
        lastVoicePlaybackError = errorRes?.let { context.getString(it) }
        if (errorRes != null) {
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                previewPlaybackStatus = "failed",
                lastError = context.getString(errorRes)
            )
        } else if (started) {
            lastAttachmentDiagnostics = lastAttachmentDiagnostics.copy(
                previewPlaybackStatus = "playback_started",
                lastError = null
            )
        }
    }

    /**
     * Returns whole seconds with a minimum of 1, for example 4,700 ms gives 4 and 300 ms gives 1.
     * It returns null if the file is missing or cannot be prepared, and the player is released in
     * every case.
     */
    private fun audioDurationSeconds(file: File): Long? {
        if (!file.exists()) return null
        val player = MediaPlayer()
        return runCatching {
            player.setDataSource(file.absolutePath)
            player.prepare()
            (player.duration / 1000L).coerceAtLeast(1L)
        }.getOrNull().also {
            runCatching { player.release() }
        }
    }
}
