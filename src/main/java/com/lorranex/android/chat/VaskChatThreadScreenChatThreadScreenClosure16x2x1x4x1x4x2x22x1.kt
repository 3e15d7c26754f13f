/*
 * Toggles the message's voice translation flag. A missing entry counts as false, so the first call
 * stores true and later calls alternate.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x22x1(
    private val voiceTranslationModes: SnapshotStateMap<String, Boolean>,
    private val message: VaskMessage
) : () -> Unit {
    override fun invoke() {
        voiceTranslationModes[message.id] = (voiceTranslationModes[message.id] != true)
    }
}
