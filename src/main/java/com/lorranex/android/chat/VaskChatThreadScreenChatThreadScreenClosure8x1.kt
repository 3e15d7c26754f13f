/*
 * Fills the attach menu's recent-media and recent-document lists, but only while the menu is shown
 * and media permission is granted. Otherwise both lists keep their previous contents.
 */
package com.lorranex.android.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure8x1(
    private val context: Context,
    private val showAttachMenu: MutableState<Boolean>,
    private val recentMediaPermissionGranted: MutableState<Boolean>,
    private val recentMediaDelegate: MutableState<List<RecentAttachmentItem>>,
    private val recentDocumentsDelegate: MutableState<List<RecentAttachmentItem>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!showAttachMenu.value ||
            !recentMediaPermissionGranted.value
        ) {
            return
        }
        // Media is loaded and published before documents are loaded, so the media list can update
        // without waiting for documents.
        val media = loadRecentMediaItems(context)
        recentMediaDelegate.value = media
        val documents = loadRecentDocumentItems(context)
        recentDocumentsDelegate.value = documents
    }
}
