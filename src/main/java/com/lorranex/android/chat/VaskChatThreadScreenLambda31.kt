/*
 * Holds everything one chat thread's lazy message list needs. When invoked as that list's content
 * block, it hands all of it, with the LazyListScope receiver, to buildLazyList. The captured
 * values are of three kinds. Plain values are fixed at construction: the items, translations,
 * selected and editing ids, and flags. Per-message SnapshotStateMap caches are keyed by string.
 * MutableState holders can be both read and written. The plain values can only change through a
 * new instance, while the maps and state holders are shared with the creator, and writes through
 * them are seen by Compose readers.
 */
package com.lorranex.android.chat

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.media.VaskMediaPlayerController

/**
 * Implementing Function1 over LazyListScope gives it the same type as a LazyColumn content lambda.
 * invoke does no work of its own.
 */
class VaskChatThreadScreenLambda31(
    private val store: VaskLocalDataStore,
    private val items: List<com.lorranex.android.data.VaskMessage>,
    private val chatId: String?,
    private val translations: Map<String, com.lorranex.android.data.VaskTranslation>,
    private val reactionsEnabled: Boolean,
    private val selectedMessageId: String?,
    private val editingMessageId: String?,
    private val view: View,
    private val scrollPositions: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    private val scrollOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>,
    private val pagerStates: androidx.compose.runtime.snapshots.SnapshotStateMap<String, androidx.compose.foundation.pager.PagerState>,
    private val swipeOffsets: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Float>,
    private val expandedMessages: SnapshotStateMap<String, Boolean>,
    private val messageHeights: SnapshotStateMap<String, Int>,
    private val mediaPlayerController: VaskMediaPlayerController,
    private val context: android.content.Context,
    private val audioPlayer: com.lorranex.android.call.VaskAudioPlayer,
    private val playingVoiceId: androidx.compose.runtime.MutableState<String?>,
    private val onAction: Function1<VaskChatAction, kotlin.Unit>,
    private val voiceTranslationPlayer: VaskVoiceTranslationPlayer,
    private val showTimestamps: Boolean,
    private val highlightedMessageId: androidx.compose.runtime.MutableState<String?>,
    private val activeHorizontalDragMessageId: androidx.compose.runtime.MutableState<String?>,
    private val isForwarding: androidx.compose.runtime.MutableState<Boolean>,
    private val forwardMessage: androidx.compose.runtime.MutableState<com.lorranex.android.data.VaskMessage?>,
    private val selectedForwardTarget: androidx.compose.runtime.MutableState<VaskContact?>,
    private val mediaVariantSheetTarget: androidx.compose.runtime.MutableState<Pair<String, com.lorranex.android.data.VaskMedia>?>,
    private val mediaUploadVariantTarget: androidx.compose.runtime.MutableState<com.lorranex.android.data.VaskLocalMediaUploadVariantRequest?>,
    private val pendingReplyTargetMessageId: androidx.compose.runtime.MutableState<String?>,
    private val reactionTrayMessageId: MutableState<String?>,
    private val selectionActionsMessageId: MutableState<String?>
) : Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    override fun invoke(p1: androidx.compose.foundation.lazy.LazyListScope) {
        // All 31 captured values go in declaration order, with the scope last. Many neighbours
        // share a type: the String? ids, the SnapshotStateMap<String, Int> caches for positions,
        // offsets and heights, and several MutableState<String?> holders. A reordering on either
        // side therefore still compiles while silently swapping meanings.
        com.lorranex.android.chat.buildLazyList(store, items, chatId, translations, reactionsEnabled, selectedMessageId, editingMessageId, view, scrollPositions, scrollOffsets, pagerStates, swipeOffsets, expandedMessages, messageHeights, mediaPlayerController, context, audioPlayer, playingVoiceId, onAction, voiceTranslationPlayer, showTimestamps, highlightedMessageId, activeHorizontalDragMessageId, isForwarding, forwardMessage, selectedForwardTarget, mediaVariantSheetTarget, mediaUploadVariantTarget, pendingReplyTargetMessageId, reactionTrayMessageId, selectionActionsMessageId, p1)
    }
}
