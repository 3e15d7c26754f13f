/*
 * Applies an image translation result to the shared map when run. Success stores the text, and
 * failure stores "Error: " plus the exception message, keyed by message id.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x24x1x1x1(
    private val imageTranslations: SnapshotStateMap<String, String>,
    private val message: VaskMessage,
    private val result: Result<String>
) : Runnable {
    override fun run() {
        val exception = result.exceptionOrNull()
        imageTranslations[message.id] = if (exception != null) {
            "Error: ${exception.message}"
        } else {
            result.getOrThrow()
        }
    }
}
