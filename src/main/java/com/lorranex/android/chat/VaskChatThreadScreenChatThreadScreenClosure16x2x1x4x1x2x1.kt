/*
 * Lazy-list item that renders the error value captured at construction as an inline error
 * indicator.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorranex.android.contacts.VaskInlineErrorIndicator

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x2x1(
    private val error: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        VaskInlineErrorIndicator(error)
    }
}
