/*
 * Wraps a captured draft string as a composable lazy-list item that renders it through
 * BotDraftBubble; the item scope goes unused.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x6x1(
    private val draft: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        BotDraftBubble(draft)
    }
}
