/*
 * Clears the highlighted message id after a 3,000 ms delay, skipping the wait when none is set.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState

internal suspend fun clearHighlightAfterDelay(
    highlightedMessageId: MutableState<String?>
) {
    if (highlightedMessageId.value == null) return
    kotlinx.coroutines.delay(3_000L)
    highlightedMessageId.value = null
}
