/*
 * Requests a jump to targetId by storing it as the pending message id and resetting the attempt
 * counter to zero.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x2x1x1(
    private val targetId: String,
    private val pendingJumpMessageId: MutableState<String?>,
    private val pendingJumpAttempts: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        pendingJumpMessageId.value = targetId
        pendingJumpAttempts.value = 0
    }
}
