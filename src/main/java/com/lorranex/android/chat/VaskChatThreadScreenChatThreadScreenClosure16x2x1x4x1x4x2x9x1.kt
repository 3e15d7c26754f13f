/*
 * Handles the choice of a format on a book card in a message. An mp3 format with an acquisition id
 * calls acquireKnigavuheAudio, whose callback either stores an error resource in messagesErrorRes
 * or builds a track list and starts playback. Any other format with an acquisition id goes through
 * acquireBook, whose callback only reports errors. Without an acquisition id, nothing happens.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskBookCard
import com.lorranex.android.data.VaskBookFormatAction
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.media.VaskMediaItem
import com.lorranex.android.media.VaskMediaPlayerController
import java.io.File

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x9x1(
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val message: VaskMessage,
    private val player: VaskMediaPlayerController
) : (VaskBookCard, VaskBookFormatAction) -> Unit {
    override fun invoke(card: VaskBookCard, formatAction: VaskBookFormatAction) {
        val acqId = formatAction.acquisitionId
        if (acqId != null && formatAction.format == "mp3") {
            store.acquireKnigavuheAudio(
                chatId,
                message.id,
                card.sourceId,
                acqId,
                formatAction.format
            ) { audioPath, errRes ->
                if (errRes != null) {
                    store.messagesErrorRes.value = errRes
                } else if (audioPath != null) {
                    // The returned string is split on "|" as data, then title, then detail.
                    // Missing fields fall back to the default strings, so "x|T" gives the title
                    // "T" and the default detail.
                    val parts = audioPath.split("|")
                    val title = parts.getOrNull(1) ?: "Аудиокнига"
                    val detail = parts.getOrNull(2) ?: "Книга в Ухе"
                    val audioData = parts[0]

                    val tracks =
                        if (audioData.startsWith("audiobook://")) {
                            val bookId = audioData.removePrefix("audiobook://")
                            val trackCount = store.audiobookParts[bookId]?.size ?: 1
                            (0 until trackCount).map { i ->
                                VaskMediaItem(
                                    "$audioData/$i",
                                    message.id,
                                    chatId,
                                    if (trackCount > 1) "$title — ${i + 1}" else title,
                                    detail,
                                    null,
                                    false
                                )
                            }
                        } else if (File(audioData).isDirectory) {
                            // Directory files are ordered by name and always numbered, even when
                            // there is only one. If listFiles returns null, the list is empty and
                            // playTracks receives no tracks.
                            val dirFiles = File(audioData).listFiles()?.sortedBy { it.name } ?: emptyList()
                            dirFiles.mapIndexed { i, f ->
                                VaskMediaItem(
                                    f.absolutePath,
                                    message.id,
                                    chatId,
                                    "$title — ${i + 1}",
                                    detail,
                                    null,
                                    false
                                )
                            }
                        } else {
                            // Any other path is played as one track with the plain title.
                            listOf(
                                VaskMediaItem(
                                    audioData,
                                    message.id,
                                    chatId,
                                    title,
                                    detail,
                                    null,
                                    false
                                )
                            )
                        }
                    // Playback always starts at the first track, with an empty map as the second
                    // argument.
                    player.playTracks(tracks, emptyMap(), 0)
                }
            }
        } else if (acqId != null) {
            store.acquireBook(
                chatId,
                message.id,
                card.sourceId,
                acqId,
                formatAction.format
            ) { errRes ->
                if (errRes != null) {
                    store.messagesErrorRes.value =
                        errRes
                }
            }
        }
    }
}
