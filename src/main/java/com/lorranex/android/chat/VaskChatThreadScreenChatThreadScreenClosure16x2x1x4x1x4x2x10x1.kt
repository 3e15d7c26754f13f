/*
 * Handles a tap on a book card inside a chat message by downloading the card's file and passing it
 * to the shared document opener. If the card carries an acquired attachment id, the file is
 * fetched by that id within the message's chat, and the card's file name and content type are
 * used. Otherwise the message's own attachment is fetched and its recorded type is used. Both
 * paths write the download error to the store and open the file only when a uri comes back.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskBookCard
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x10x1(
    private val store: VaskLocalDataStore,
    private val message: VaskMessage,
    private val videoPlayerUri: MutableState<String?>,
    private val bookReaderUri: MutableState<Uri?>,
    private val bookReaderContentType: MutableState<String>,
    private val pdfReaderUri: MutableState<Uri?>,
    private val context: Context,
) : (VaskBookCard) -> Unit {
    override fun invoke(card: VaskBookCard) {
        val acquired = card.acquired
        // The null-safe check also smart-casts acquired to non-null, so this branch can read its
        // fields directly. A card with no acquired entry, or one without an id, falls through to
        // the message's own attachment.
        if (acquired?.attachmentId != null) {
            store.downloadAttachmentById(
                message.chatId,
                acquired.attachmentId,
                acquired.fileName
            ) { uri, error ->
                store.messagesErrorRes.value = error
                // The error is written before the uri check, on every completion, so the error
                // state always matches the latest download.
                if (uri != null) {
                    openDownloadedDocument(
                        videoPlayerUri = videoPlayerUri,
                        bookReaderUri = bookReaderUri,
                        bookReaderContentType = bookReaderContentType,
                        pdfReaderUri = pdfReaderUri,
                        store = store,
                        context = context,
                        uri = uri,
                        contentType = acquired.contentType,
                        fileName = acquired.fileName
                    )
                }
            }
        } else {
            // Here the content type falls back to application/octet-stream when the message
            // records none, while the acquired branch passes the card's own type unchanged.
            store.downloadAttachment(message) { uri, error ->
                store.messagesErrorRes.value = error
                if (uri != null) {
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
}
