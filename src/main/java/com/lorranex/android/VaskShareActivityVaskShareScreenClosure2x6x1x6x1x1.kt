/*
 * Works as a function object for a group row. It claims the sending slot with the chat id, picks
 * one of three store sends from the payload, and passes every result through one shared callback
 * that frees the slot again.
 */
package com.lorranex.android

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

/**
 * Click handler of a group row on the share screen: sends the shared file, music-card link or text
 * to the group. At most one send runs at a time; success shows a toast and leaves the screen, a
 * failure shows its message and frees the rows again.
 */
class VaskShareActivityVaskShareScreenClosure2x6x1x6x1x1(
    private val chat: VaskGroupChat,
    private val payload: VaskSharePayload,
    private val context: Context,
    private val store: VaskLocalDataStore,
    private val sendingChatIdState: MutableState<String?>,
    private val onDone: () -> Unit,
    private val errorTextState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null id means some send is still running, so taps on this row and on every other
        // row are ignored until the callback clears it.
        if (sendingChatIdState.value != null) return
        sendingChatIdState.value = chat.id
        // A null code means success. Any other code is a string resource id, which is shown as the
        // error text.
        val onResult: (Int?) -> Unit = { code ->
            sendingChatIdState.value = null
            if (code == null) {
                Toast.makeText(context, R.string.share_sent, Toast.LENGTH_SHORT).show()
                onDone()
            } else {
                errorTextState.value = context.getString(code)
            }
        }
        val uri = payload.uri
        val text = payload.text
        if (uri != null) {
            store.uploadAttachment(uri, resolveDisplayName(context, uri), payload.mimeType ?: "application/octet-stream", chat.id, null, onResult)
            return
        }
        if (!text.isNullOrBlank()) {
            // Scans the whitespace-separated tokens and keeps the first one that parses to a link
            // whose path contains /yandex/ and whose path query parameter is not blank. For
            // example, a token carrying path=abc gives abc and sends a music card instead of the
            // text.
            val trackPath = text.trim().split(Regex("\\s+")).firstNotNullOfOrNull { token ->
                val link = runCatching { Uri.parse(token) }.getOrNull() ?: return@firstNotNullOfOrNull null
                if (link.path?.contains("/yandex/") != true) return@firstNotNullOfOrNull null
                link.getQueryParameter("path")?.takeIf { it.isNotBlank() }
            }
            if (trackPath != null) {
                store.shareMusicCardRemote(trackPath, chat.id, onResult)
            } else {
                store.sendTextRemote(text, chat.id, onResult = onResult)
            }
            return
        }
        // When there is no file and the text is null or blank, nothing is sent, so the slot
        // claimed above is released right away.
        sendingChatIdState.value = null
    }
}
