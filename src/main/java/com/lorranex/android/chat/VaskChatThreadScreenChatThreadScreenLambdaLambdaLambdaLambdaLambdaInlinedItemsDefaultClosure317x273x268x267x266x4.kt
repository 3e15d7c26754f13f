/*
 * Renders one row of a lazy chat timeline from its index: a date separator, or a message with an
 * optional unread divider, its bubble and a reaction badge. The instance holds the screen's shared
 * state, which is read for the current message: snapshot maps keyed by message id, and mutable
 * holders for menus, viewers and jumps. invoke reads that message's entries from these maps and
 * remembers callback objects, which it hands to MessageBubble. Callbacks tied to a message kind or
 * status are built only when they apply and are null otherwise. The bubble's measured width is
 * kept in state and read back to place the reaction badge.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.media.VaskMediaPlayerController
import com.lorranex.android.ui.VaskChatTimelineItem
import com.lorranex.android.ui.firstHttpUrl
import com.lorranex.android.ui.isDirectVaskVideoUrl

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can serve
 * as item content that receives an index. The scope argument is never read.
 */
class VaskChatThreadScreenChatThreadScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure317x273x268x267x266x4(
    private val items: List<VaskChatTimelineItem>,
    private val messagesById: Map<String, VaskMessage>,
    private val showNewMessagesDivider: Boolean,
    private val firstUnreadId: String?,
    private val store: VaskLocalDataStore,
    private val systemLanguage: String,
    private val chatId: String,
    private val frostView: View,
    private val audioTranscriptions: SnapshotStateMap<String, String>,
    private val imageTranslations: SnapshotStateMap<String, String>,
    private val voiceTranslationStates: SnapshotStateMap<String, VoiceTranslationState>,
    private val voiceTranslationModes: SnapshotStateMap<String, Boolean>,
    private val voiceTranslationProgress: SnapshotStateMap<String, Pair<Long, Long>>,
    private val textTranslations: SnapshotStateMap<String, String>,
    private val mediaPlayer: VaskMediaPlayerController,
    private val context: Context,
    private val voicePlayer: VaskAudioPlayer,
    private val previewImageUri: MutableState<String?>,
    private val openLink: (String) -> Unit,
    private val voiceTranslationPlayer: VaskVoiceTranslationPlayer,
    private val isGroup: Boolean,
    private val highlightedMessageId: MutableState<String?>,
    private val pendingJumpMessageId: MutableState<String?>,
    private val pendingJumpAttempts: MutableState<Int>,
    private val menuBackdrop: MutableState<ImageBitmap?>,
    private val contextMenuMessageId: MutableState<String?>,
    private val checklistViewMessageId: MutableState<String?>,
    private val videoPlayerUri: MutableState<String?>,
    private val bookReaderUri: MutableState<Uri?>,
    private val bookReaderContentType: MutableState<String>,
    private val pdfReaderUri: MutableState<Uri?>
) : @Composable (LazyItemScope, Int) -> Unit {

    // Reading SnapshotStateMap entries and MutableState values during this call subscribes the row
    // to them, so a change to this message's entry recomposes the row.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so the list's item count must not exceed items.size or this
        // throws. Any timeline item other than the two handled kinds falls to the empty else
        // branch and draws nothing.
        when (val timelineItem = items[index]) {
            is VaskChatTimelineItem.DateSeparator -> {
                // Only the item's day is passed on.
                ChatDateSeparator(timelineItem.day)
            }

            is VaskChatTimelineItem.MessageItem -> {
                val message = timelineItem.message
                // The store file check reruns only when attachmentId or audioLocalUri changes, not
                // on every recomposition. A message with a non-null attachmentId counts as
                // playable without any file check.
                val audioHasPlayableSource = remember(message.attachmentId, message.audioLocalUri) {
                    message.attachmentId != null || store.audioFileExists(message.audioLocalUri)
                }
                // Null when the message has no replyToMessageId or when the replied-to message is
                // not in messagesById.
                val repliedMessage = messagesById[message.replyToMessageId]
                // Holds the bubble width in pixels, starting at 0. It is keyed on message.id, so a
                // different message composed in this slot starts again from 0.
                val bubbleWidth = remember(message.id) { mutableStateOf(0) }
                // A null reaction list and an empty one are both treated as no reactions.
                val hasReactions = !message.reactions.isNullOrEmpty()
                // The divider appears above just one message: the one whose id equals
                // firstUnreadId, and only while showNewMessagesDivider is set.
                if (showNewMessagesDivider && message.id == firstUnreadId) {
                    Box {
                        NewMessagesDivider()
                    }
                }
                // The 22dp top padding reserves room for the badge, which is shifted 26dp upward.
                // Without it, the badge would overlap the row above.
                Box(
                    modifier = Modifier
                        .padding(top = (if (hasReactions) 22 else 0).dp)
                ) {
                    // Built with textTranslations and this Box scope, and rebuilt when the
                    // message, store, systemLanguage or chatId changes. Both the text and the
                    // audio translation toggles below receive it.
                    val toggleTranslationFor = remember(message, store, systemLanguage, chatId) {
                        VaskChatThreadScreenChatThreadScreenToggleTranslationForClosure16x2x1x4x1x4x2x1x1(
                            textTranslations,
                            message,
                            store,
                            systemLanguage,
                            this@Box,
                            chatId
                        )
                    }
                    // The closure is remembered per bubbleWidth holder, so the modifier keeps the
                    // same callback across recompositions. It receives that holder, which the
                    // badge offset below reads.
                    val bubbleModifier = Modifier.onSizeChanged(
                        remember(bubbleWidth) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x1x1(bubbleWidth)
                        }
                    )
                    // True only when highlightedMessageId currently holds this message's id.
                    val activeReplyHighlight = message.id == highlightedMessageId.value
                    // Present only for replies and keyed on the target id. It is given the
                    // pendingJumpMessageId and pendingJumpAttempts holders, not a list state.
                    val jumpToRepliedMessage = message.replyToMessageId?.let { targetId ->
                        remember(targetId) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x2x1x1(
                                targetId,
                                pendingJumpMessageId,
                                pendingJumpAttempts
                            )
                        }
                    }
                    // Deleted messages, those with a non-null deletedAt, get no context-menu
                    // callback.
                    val openContextMenu = if (message.deletedAt == null) {
                        remember(frostView, message) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x3x1(
                                frostView,
                                message,
                                menuBackdrop,
                                contextMenuMessageId
                            )
                        }
                    } else {
                        null
                    }
                    // Only messages with FAILED status get a resend callback.
                    val resendFailed = if (message.status == VaskMessageStatus.FAILED) {
                        remember(store, message) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x4x1(store, message)
                        }
                    } else {
                        null
                    }
                    // An empty string in audioTranscriptions marks work in progress:
                    // audioTranscribing is then true and audioTranscription is "". A missing entry
                    // gives null and false.
                    val audioTranscription = audioTranscriptions[message.id]
                    val audioTranscribing = audioTranscriptions[message.id] == ""
                    val imageTranslation = imageTranslations[message.id]
                    // Uses the same empty-string rule as the audio transcription, here applied to
                    // imageTranslations.
                    val imageTranslating = imageTranslations[message.id] == ""
                    // A message without an entry reads as Idle.
                    val voiceTranslationState = voiceTranslationStates[message.id] ?: VoiceTranslationState.Idle
                    // Comparing with true turns a missing entry, which reads as null, into false.
                    val voiceModeEnabled = voiceTranslationModes[message.id] == true
                    // The pair holds the position in its first value and the duration in its
                    // second. For example, an entry of (1500, 6000) gives a position of 1500 and a
                    // duration of 6000, and a missing entry gives 0 for both.
                    val voiceTranslationPosition = voiceTranslationProgress[message.id]?.first ?: 0L
                    val voiceTranslationDuration = voiceTranslationProgress[message.id]?.second ?: 0L
                    // An empty entry becomes null, so a translation still in progress shows no
                    // translated text.
                    val translatedText = textTranslations[message.id]?.takeIf { it.isNotEmpty() }
                    // Offered only for Text messages whose text is non-null and not blank.
                    val toggleTextTranslation = if (
                        message.kind == VaskMessageKind.Text &&
                        !message.text.isNullOrBlank()
                    ) {
                        remember(toggleTranslationFor, message) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x6x1(toggleTranslationFor, message)
                        }
                    } else {
                        null
                    }
                    // Offered only for Checklist messages. The callback gets store, chatId and the
                    // message.
                    val toggleChecklistItem = if (message.kind == VaskMessageKind.Checklist) {
                        remember(store, chatId, message) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x7x1(store, chatId, message)
                        }
                    } else {
                        null
                    }
                    // Receives the checklistViewMessageId holder along with the message.
                    val openChecklist = if (message.kind == VaskMessageKind.Checklist) {
                        remember(message) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x8x1(message, checklistViewMessageId)
                        }
                    } else {
                        null
                    }
                    // Both book-card callbacks exist only for BookCardList messages. This one gets
                    // the mediaPlayer, while the next one gets the viewer holders and the context.
                    val openBookCardAction = if (message.kind == VaskMessageKind.BookCardList) {
                        remember(store, chatId, message, mediaPlayer) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x9x1(store, chatId, message, mediaPlayer)
                        }
                    } else {
                        null
                    }
                    // The holders for the video, book and PDF viewers are passed in but are not
                    // remember keys.
                    val openBookCard = if (message.kind == VaskMessageKind.BookCardList) {
                        remember(store, message, context) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x10x1(
                                store,
                                message,
                                videoPlayerUri,
                                bookReaderUri,
                                bookReaderContentType,
                                pdfReaderUri,
                                context
                            )
                        }
                    } else {
                        null
                    }
                    // Offered only when the message has a wellnessPollPayload. It is keyed on
                    // store alone and is given no message.
                    val votePoll = if (message.wellnessPollPayload != null) {
                        remember(store) { VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x11x1(store) }
                    } else {
                        null
                    }
                    // For Audio messages this reads textTranslations, not audioTranscriptions. An
                    // empty entry again becomes null.
                    val audioTextContent = if (message.kind == VaskMessageKind.Audio) {
                        textTranslations[message.id]?.takeIf { it.isNotEmpty() }
                    } else {
                        null
                    }
                    // Combines audioTranscriptions with the shared translation toggle. It exists
                    // only for Audio messages.
                    val toggleAudioTranslation = if (message.kind == VaskMessageKind.Audio) {
                        remember(message, toggleTranslationFor) {
                            VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x13x1(
                                audioTranscriptions,
                                message,
                                toggleTranslationFor
                            )
                        }
                    } else {
                        null
                    }
                    // Only the first http URL in the text is considered.
                    val firstHttpUrl = message.text?.firstHttpUrl()
                    // Direct Vask video URLs get no link preview. This store lookup is not
                    // remembered, so it runs on every composition of the row.
                    val linkPreview = firstHttpUrl?.takeUnless { it.isDirectVaskVideoUrl() }?.let { url ->
                        store.linkPreviewFor(url)
                    }
                    // Built for every message, whatever its kind. It is given the image-preview
                    // holder and the video, book and PDF holders, along with both players.
                    val playMedia = remember(store, message, voicePlayer, mediaPlayer, previewImageUri, context) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x16x1(
                            store,
                            message,
                            voicePlayer,
                            mediaPlayer,
                            previewImageUri,
                            videoPlayerUri,
                            bookReaderUri,
                            bookReaderContentType,
                            pdfReaderUri,
                            context
                        )
                    }
                    // Keyed only on store and given no message.
                    val stopVoice = remember(store) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x17x1(store)
                    }
                    // Rebuilt when the store or the message changes.
                    val togglePendingReaction = remember(store, message) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x18x1(store, message)
                    }
                    // Built even for messages that are already deleted.
                    val deleteMessage = remember(store, message) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x19x1(store, message)
                    }
                    // Receives only the store. The URL it acts on is not fixed when it is built.
                    val openMessageLink = remember(store) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x20x1(store)
                    }
                    // Receives audioTranscriptions and this Box scope along with the message,
                    // store and chatId.
                    val transcribeAudio = remember(message, store, chatId) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x21x1(
                            message,
                            audioTranscriptions,
                            store,
                            chatId,
                            this@Box
                        )
                    }
                    // Receives the voiceTranslationModes map, which is read above as
                    // voiceModeEnabled.
                    val toggleVoiceTranslationMode = remember(message) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x22x1(voiceTranslationModes, message)
                    }
                    // Shares voiceTranslationStates and voiceTranslationProgress with the reads
                    // above. It is rebuilt when any of its six keys changes.
                    val translateVoice = remember(message, voiceTranslationPlayer, store, isGroup, context, chatId) {
                        VaskVoiceTranslationToggle(
                            voiceTranslationStates,
                            message,
                            voiceTranslationPlayer,
                            voiceTranslationProgress,
                            store,
                            isGroup,
                            context,
                            chatId
                        )
                    }
                    // Receives imageTranslations, which feeds imageTranslation and
                    // imageTranslating above.
                    val transcribeImageMessage = remember(store, message, chatId) {
                        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x24x1(
                            store,
                            message,
                            imageTranslations,
                            chatId,
                            this@Box
                        )
                    }
                    // The arguments are positional, so their order must match MessageBubble's
                    // parameter list exactly. Swapping two callbacks of the same type would still
                    // compile.
                    MessageBubble(
                        bubbleModifier,
                        message,
                        mediaPlayer,
                        voicePlayer,
                        audioHasPlayableSource,
                        repliedMessage,
                        jumpToRepliedMessage,
                        resendFailed,
                        playMedia,
                        stopVoice,
                        togglePendingReaction,
                        deleteMessage,
                        openLink,
                        linkPreview,
                        openMessageLink,
                        openContextMenu,
                        activeReplyHighlight,
                        audioTranscription,
                        audioTranscribing,
                        transcribeAudio,
                        audioTextContent,
                        toggleAudioTranslation,
                        voiceTranslationState,
                        voiceModeEnabled,
                        toggleVoiceTranslationMode,
                        translateVoice,
                        voiceTranslationPosition,
                        voiceTranslationDuration,
                        imageTranslation,
                        imageTranslating,
                        transcribeImageMessage,
                        translatedText,
                        toggleTextTranslation,
                        toggleChecklistItem,
                        openChecklist,
                        openBookCardAction,
                        openBookCard,
                        votePoll
                    )
                    // Picks the corner the badge anchors to and the direction in which it is
                    // pushed.
                    val isMine = message.sender == VaskMessageSender.Me
                    // Converts the stored pixel width to dp at the current density. For example,
                    // 540px at density 3 gives 180dp.
                    val bubbleOverlap = with(LocalDensity.current) {
                        bubbleWidth.value.toDp()
                    }
                    // Zero-size anchor in the bubble's corner; the badge is pushed past the measured bubble width.
                    Box(
                        modifier = Modifier
                            .align(if (isMine) Alignment.TopEnd else Alignment.TopStart)
                            .size(0.dp)
                    ) {
                        // unbounded wrapContentSize lets the badge measure at its own size despite
                        // its zero-size parent. With a 180dp bubble, a message of mine gets x =
                        // -186dp and another's gets +186dp, both at y = -26dp. Before the first
                        // size report the width is 0, so the offset is just ±6dp.
                        VaskReactionBadge(
                            message.reactions,
                            Modifier
                                .wrapContentSize(if (isMine) Alignment.TopStart else Alignment.TopEnd, unbounded = true)
                                .offset(
                                    x = if (isMine) -(bubbleOverlap + 6.dp) else bubbleOverlap + 6.dp,
                                    y = (-26).dp
                                )
                        )
                    }
                }
            }

            else -> {}
        }
    }
}
