/*
 * Makes this message the one whose checklist is viewed, by writing its id into the shared Compose
 * state.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x8x1(
    private val message: VaskMessage,
    private val checklistViewMessageId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        checklistViewMessageId.value = message.id
    }
}
