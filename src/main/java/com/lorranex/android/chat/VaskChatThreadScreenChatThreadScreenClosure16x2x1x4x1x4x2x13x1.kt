/*
 * Toggles translation of an audio message's transcription, looked up by message id, but only once
 * a usable transcription exists.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x13x1(
    private val audioTranscriptions: SnapshotStateMap<String, String>,
    private val message: VaskMessage,
    private val toggleTranslationFor: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val transcription = audioTranscriptions[message.id]
        // An absent or empty transcription, or one starting with Error:, is skipped, so a failed
        // transcription is never passed to the translation toggle.
        if (transcription != null && transcription.isNotEmpty() && !transcription.startsWith("Error:")) {
            toggleTranslationFor(transcription)
        }
    }
}
