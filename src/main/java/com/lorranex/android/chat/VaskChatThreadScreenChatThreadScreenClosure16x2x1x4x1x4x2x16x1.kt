/*
 * Handles a tap on a message attachment by downloading it through the store and then acting by
 * message kind. Audio is played: audio/mp4 goes through the voice player and any other type
 * through the media player. On success the duration is remembered, and the outcome is logged for
 * diagnostics either way. Images are set as the preview uri, and files go to the shared document
 * opener. Every completion writes the download error first; nothing more happens when no uri
 * arrives or the kind is none of these three.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lorranex.android.R
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.rememberAudioDuration
import com.lorranex.android.media.VaskMediaPlayerController

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x16x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage,
    private val voicePlayer: VaskAudioPlayer,
    private val mediaPlayer: VaskMediaPlayerController,
    private val previewImageUri: MutableState<String?>,
    private val videoPlayerUri: MutableState<String?>,
    private val bookReaderUri: MutableState<Uri?>,
    private val bookReaderContentType: MutableState<String>,
    private val pdfReaderUri: MutableState<Uri?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        store.downloadAttachment(message) { uri, error ->
            store.messagesErrorRes.value = error
            if (uri != null && message.kind == VaskMessageKind.Audio) {
                // The type is lowercased before comparing, so AUDIO/MP4 also matches; a null type
                // counts as not mp4.
                val isAudioMp4 = message.attachmentContentType?.lowercase() == "audio/mp4"
                if (isAudioMp4) {
                    // Playback reports whether it started, and the duration is stored under the
                    // message id and uri only in that case.
                    val played = voicePlayer.toggle(uri.toString())
                    if (played) {
                        store.rememberAudioDuration(
                            message.id,
                            uri.toString(),
                            voicePlayer.totalSeconds
                        )
                    }
                    // A failed play records the playback-failed string in diagnostics and in the
                    // local error state, separately from the download error written above.
                    store.recordVoicePlaybackForDiagnostics(played, if (played) null else R.string.error_playback_failed)
                    if (!played) store.localErrorRes.value = R.string.error_playback_failed
                } else {
                    val played = mediaPlayer.playMessage(message, uri.toString())
                    if (played) {
                        store.rememberAudioDuration(
                            message.id,
                            uri.toString(),
                            mediaPlayer.totalSeconds
                        )
                    }
                    store.recordVoicePlaybackForDiagnostics(played, if (played) null else R.string.error_playback_failed)
                    if (!played) store.localErrorRes.value = R.string.error_playback_failed
                }
            } else if (uri != null && message.kind == VaskMessageKind.Image) {
                previewImageUri.value = uri.toString()
            } else if (uri != null && message.kind == VaskMessageKind.File) {
                // Files fall back to application/octet-stream when the message has no content
                // type.
                openDownloadedDocument(
                    videoPlayerUri = videoPlayerUri,
                    bookReaderUri = bookReaderUri,
                    bookReaderContentType = bookReaderContentType,
                    pdfReaderUri = pdfReaderUri,
                    store = store,
                    context = context,
                    uri = uri,
                    contentType = message.attachmentContentType ?: "application/octet-stream",
                    fileName = message.attachmentFileName
                )
            }
        }
    }
}
