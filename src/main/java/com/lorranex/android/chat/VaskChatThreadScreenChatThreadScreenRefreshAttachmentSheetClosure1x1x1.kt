/*
 * Reloads the recent media and recent document lists from context and writes each into its Compose
 * state, where readers observe it.
 */
package com.lorranex.android.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenRefreshAttachmentSheetClosure1x1x1(
    private val context: Context,
    private val recentMedia: MutableState<List<RecentAttachmentItem>>,
    private val recentDocuments: MutableState<List<RecentAttachmentItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        recentMedia.value = loadRecentMediaItems(context)
        // This is set only after the media load finishes, so media updates first.
        recentDocuments.value = loadRecentDocumentItems(context)
    }
}
