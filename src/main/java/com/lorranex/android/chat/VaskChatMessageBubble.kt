/*
 * Renders the items of a chat thread in Compose: MessageBubble and its per-kind content
 * composables, plus the date separator, unread divider, reaction badge and streaming bot draft.
 * MessageBubble picks colours from the sender and lays out the quote, kind content, extra
 * payloads, link preview and footer in one column, handing each child only the callbacks it needs.
 * Apart from toggling voicePlayer for a local recording, every action, download, translation and
 * playback request goes out through a callback, and states such as transcription or translation
 * progress come in as parameters. SmallAction and BubbleChip are the shared tappable labels, and
 * messageTimeText formats the footer time.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.data.VaskBookCard
import com.lorranex.android.data.VaskBookFormatAction
import com.lorranex.android.data.VaskLinkPreview
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskMessageReaction
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.VaskReactionOps
import com.lorranex.android.data.isVideoAttachment
import com.lorranex.android.data.previewText
import com.lorranex.android.media.VaskMediaPlayerController
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.durationText
import com.lorranex.android.ui.fileSizeText
import com.lorranex.android.ui.firstHttpUrl
import com.lorranex.android.ui.isDirectVaskVideoUrl
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One message of the thread: the bubble on the sender's side with the quoted reply, the content of
 * its kind (text, voice, image, file, checklist, book cards, music card), table, poll and provider
 * payloads, the link preview, and the time, edit mark and delivery status. [modifier] goes on the
 * bubble itself, so its size is the bubble's. A null callback hides the action it stands for.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    modifier: Modifier,
    message: VaskMessage,
    mediaPlayer: VaskMediaPlayerController,
    voicePlayer: VaskAudioPlayer,
    audioHasPlayableSource: Boolean,
    repliedMessage: VaskMessage?,
    onReplyClick: (() -> Unit)?,
    onResend: (() -> Unit)?,
    onOpenAttachment: () -> Unit,
    onPlaybackFailed: () -> Unit,
    onAudioDurationKnown: (String, Long?) -> Unit,
    onDownloadAttachment: () -> Unit,
    onOpenLink: (String) -> Unit,
    linkPreview: VaskLinkPreview?,
    onLoadLinkPreview: (String) -> Unit,
    onLongPress: (() -> Unit)?,
    highlighted: Boolean,
    audioTranscription: String?,
    audioTranscribing: Boolean,
    onTranscribeAudio: () -> Unit,
    translatedTranscription: String?,
    onToggleTranscriptionTranslation: (() -> Unit)?,
    voiceTranslationState: VoiceTranslationState,
    voiceModeEnabled: Boolean,
    onToggleVoiceMode: () -> Unit,
    onTranslateVoice: () -> Unit,
    voiceTranslationPosition: Long,
    voiceTranslationDuration: Long,
    imageTranslation: String?,
    imageTranslating: Boolean,
    onTranslateImage: () -> Unit,
    translatedText: String?,
    onToggleTextTranslation: (() -> Unit)?,
    onToggleChecklistItem: ((String, Boolean) -> Unit)?,
    onOpenChecklist: (() -> Unit)?,
    onBookFormat: ((VaskBookCard, VaskBookFormatAction) -> Unit)?,
    onOpenBook: ((VaskBookCard) -> Unit)?,
    onVotePoll: ((String, String) -> Unit)?,
) {
    // Outgoing messages get the accent bubble with white text. Incoming ones get the card colour,
    // and their link colour becomes the accent so links stay visible against it.
    val isMine = message.sender == VaskMessageSender.Me
    val bubbleColor = if (isMine) VaskColors.accentBlue else VaskColors.cardBackground
    val contentColor = if (isMine) Color.White else VaskColors.primaryText
    val secondaryColor = if (isMine) Color.White.copy(alpha = 0.75f) else VaskColors.secondaryText
    val linkColor = if (isMine) Color.White else VaskColors.accentBlue
    // The full-width row carries the highlight tint across the whole line, while the bubble is
    // pushed to the end for own messages and to the start for others.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) VaskColors.accentBlue.copy(alpha = 0.14f) else Color.Transparent)
            .padding(vertical = 2.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        // The caller's modifier comes before the 300 dp cap and the clipping, so its size
        // constraints combine with them. onClick is empty, so a tap does nothing and only a long
        // press acts; a null onLongPress leaves the long press without an action.
        Column(
            modifier = modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(bubbleColor)
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val author = message.authorDisplayName
            // The author line shows only on incoming messages, and not when the name is null or
            // blank.
            if (!isMine && !author.isNullOrBlank()) {
                Text(author, color = linkColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The quote appears when either the stored reply snapshot or the resolved replied
            // message exists, so it still renders when the original isn't loaded.
            if (message.replyTo != null || repliedMessage != null) {
                ReplyQuote(message, repliedMessage, contentColor, linkColor, onReplyClick)
            }
            // A deleted message keeps its quote and footer but shows only the deleted label, in
            // place of any content, payload or link preview.
            if (message.deletedAt != null) {
                Text(stringResource(R.string.message_deleted), color = secondaryColor, fontSize = 14.sp, fontStyle = FontStyle.Italic)
            } else {
                when (message.kind) {
                    VaskMessageKind.Text -> TextContent(message, contentColor, linkColor, translatedText, onToggleTextTranslation, onOpenLink)
                    VaskMessageKind.Audio -> AudioContent(
                        message, mediaPlayer, voicePlayer, audioHasPlayableSource, contentColor, secondaryColor, linkColor,
                        onOpenAttachment, onPlaybackFailed, onAudioDurationKnown,
                        audioTranscription, audioTranscribing, onTranscribeAudio, translatedTranscription, onToggleTranscriptionTranslation,
                        voiceTranslationState, voiceModeEnabled, onToggleVoiceMode, onTranslateVoice, voiceTranslationPosition, voiceTranslationDuration,
                    )
                    VaskMessageKind.Image -> ImageContent(
                        message, contentColor, secondaryColor, linkColor, onOpenAttachment, onDownloadAttachment,
                        imageTranslation, imageTranslating, onTranslateImage,
                    )
                    VaskMessageKind.File -> FileContent(message, contentColor, secondaryColor, onOpenAttachment)
                    VaskMessageKind.Checklist -> ChecklistContent(message, contentColor, secondaryColor, onToggleChecklistItem, onOpenChecklist)
                    VaskMessageKind.BookCardList -> BookCardsContent(message, contentColor, secondaryColor, linkColor, onBookFormat, onOpenBook)
                    VaskMessageKind.MusicCard -> MusicCardContent(message, contentColor, secondaryColor)
                }
                // Table, poll and provider-link payloads render after the kind content, whatever
                // the kind, and each only when present.
                message.tablePayload?.let { TableMessageContent(it, contentColor, contentColor) }
                message.wellnessPollPayload?.let { payload ->
                    payload.polls.forEach { poll ->
                        Text(poll.text, color = contentColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each option becomes a chip that sends the poll's key with the option
                            // text; with onVotePoll null, every chip is dimmed and cannot be
                            // tapped.
                            poll.options.forEach { option ->
                                BubbleChip(option, linkColor, enabled = onVotePoll != null) { onVotePoll?.invoke(poll.key, option) }
                            }
                        }
                    }
                }
                // Each entry shows its provider name and opens its url through onOpenLink.
                message.providerLinksPayload?.let { payload ->
                    payload.items.forEach { link ->
                        Text(
                            link.provider,
                            color = linkColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { onOpenLink(link.url) },
                        )
                    }
                }
                // Direct video links are left out here because TextContent already turns them into
                // a play row; any other first http link gets a preview.
                val url = message.text?.firstHttpUrl()?.takeUnless { it.isDirectVaskVideoUrl() }
                if (url != null) {
                    // Asks the store for the preview once per link; the store keeps it afterwards.
                    LaunchedEffect(url) { if (linkPreview == null) onLoadLinkPreview(url) }
                    // The card appears only once the caller supplies linkPreview; until then the
                    // bubble shows just its content.
                    if (linkPreview != null) LinkPreviewCard(linkPreview, contentColor, secondaryColor) { onOpenLink(url) }
                }
            }
            // The footer sits outside the deleted check, so deleted messages still show their time
            // and status.
            MessageFooter(message, isMine, secondaryColor, onResend)
        }
    }
}

@Composable
private fun ReplyQuote(
    message: VaskMessage,
    repliedMessage: VaskMessage?,
    contentColor: Color,
    accentColor: Color,
    onReplyClick: (() -> Unit)?,
) {
    // The author comes from the snapshot first and the resolved message second. The text takes the
    // first match: a snapshot marked deleted gives the deleted label, then the resolved message's
    // preview, then the snapshot's text, then its attachment file name, else empty. For example, a
    // snapshot with only a file name and no loaded original shows that file name.
    val snapshot = message.replyTo
    val author = snapshot?.authorName ?: repliedMessage?.authorDisplayName
    val text = when {
        snapshot?.deleted == true -> stringResource(R.string.message_deleted)
        repliedMessage != null -> repliedMessage.previewText()
        else -> snapshot?.text ?: snapshot?.attachmentFileName ?: ""
    }
    // Tapping is enabled only when onReplyClick is set.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(contentColor.copy(alpha = 0.12f))
            .clickable(enabled = onReplyClick != null) { onReplyClick?.invoke() }
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3 dp accent bar marks the block as a quote.
        Box(Modifier.width(3.dp).height(30.dp).background(accentColor, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(6.dp))
        Column {
            if (!author.isNullOrBlank()) Text(author, color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Cut to two lines with an ellipsis, so a long original doesn't stretch the bubble.
            Text(text, color = contentColor.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun TextContent(
    message: VaskMessage,
    contentColor: Color,
    linkColor: Color,
    translatedText: String?,
    onToggleTextTranslation: (() -> Unit)?,
    onOpenLink: (String) -> Unit,
) {
    // A translation, when present, replaces the original text entirely; a null text shows as
    // empty.
    val text = translatedText ?: message.text.orEmpty()
    // The URL is taken from the original text even while a translation is shown, so the video row
    // never depends on the translation.
    val videoUrl = message.text?.firstHttpUrl()?.takeIf { it.isDirectVaskVideoUrl() }
    Text(text, color = contentColor, fontSize = 15.sp)
    if (videoUrl != null) {
        Row(
            modifier = Modifier.clickable { onOpenLink(videoUrl) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = linkColor, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.video_attached), color = linkColor, fontSize = 13.sp)
        }
    }
    // The label follows translatedText, show_original while a translation is shown and translate
    // otherwise; a null callback hides the action.
    if (onToggleTextTranslation != null) {
        SmallAction(
            if (translatedText != null) R.string.show_original else R.string.translate,
            Icons.Filled.Translate,
            linkColor,
            onToggleTextTranslation,
        )
    }
}

@Composable
private fun AudioContent(
    message: VaskMessage,
    mediaPlayer: VaskMediaPlayerController,
    voicePlayer: VaskAudioPlayer,
    audioHasPlayableSource: Boolean,
    contentColor: Color,
    secondaryColor: Color,
    linkColor: Color,
    onOpenAttachment: () -> Unit,
    onPlaybackFailed: () -> Unit,
    onAudioDurationKnown: (String, Long?) -> Unit,
    audioTranscription: String?,
    audioTranscribing: Boolean,
    onTranscribeAudio: () -> Unit,
    translatedTranscription: String?,
    onToggleTranscriptionTranslation: (() -> Unit)?,
    voiceTranslationState: VoiceTranslationState,
    voiceModeEnabled: Boolean,
    onToggleVoiceMode: () -> Unit,
    onTranslateVoice: () -> Unit,
    voiceTranslationPosition: Long,
    voiceTranslationDuration: Long,
) {
    // The own recording's uri takes priority over the attachment's local uri; the chosen uri is
    // used only to match against the two players.
    val localUri = message.audioLocalUri ?: message.attachmentLocalUri
    // The voice player counts as playing on a uri match alone, the media player only when it also
    // reports isPlaying, so a paused media item shows the play icon.
    val playingVoice = localUri != null && voicePlayer.playingUri == localUri
    val playingMedia = localUri != null && mediaPlayer.playingUri == localUri && mediaPlayer.isPlaying
    val playing = playingVoice || playingMedia
    // The pair is (position, total). When neither player owns this audio it is 0 and the message
    // duration, or 0 and 0 when the duration is unknown.
    val progress = when {
        playingVoice -> voicePlayer.progressSeconds to voicePlayer.totalSeconds
        playingMedia -> mediaPlayer.progressSeconds to mediaPlayer.totalSeconds
        else -> 0L to (message.duration ?: 0L)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(contentColor.copy(alpha = 0.18f))
                .clickable(enabled = audioHasPlayableSource) {
                    val ownRecording = message.audioLocalUri
                    // Only a message with no attachmentId and a local recording goes to
                    // voicePlayer; everything else goes through onOpenAttachment.
                    if (message.attachmentId == null && ownRecording != null) {
                        // A recording not uploaded yet plays from its local file.
                        val played = voicePlayer.toggle(ownRecording)
                        // toggle's result tells whether playback started. On success the player's
                        // total is passed up with the recording uri; otherwise onPlaybackFailed
                        // runs.
                        if (played) onAudioDurationKnown(ownRecording, voicePlayer.totalSeconds) else onPlaybackFailed()
                    } else {
                        onOpenAttachment()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.voice_message), tint = contentColor)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.width(150.dp)) {
            // The total is at least 1, so the division is never by zero, and the fraction is
            // clamped to 0..1. For example, 30 of 120 gives 0.25, and an unknown duration gives 0
            // of 1.
            val total = progress.second.coerceAtLeast(1L)
            LinearProgressIndicator(
                progress = { (progress.first.toFloat() / total.toFloat()).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = contentColor,
                trackColor = contentColor.copy(alpha = 0.25f),
            )
            Spacer(Modifier.height(4.dp))
            // While playing, it shows position over total; otherwise only the total.
            Text(
                if (playing) "${durationText(progress.first)} / ${durationText(progress.second)}" else durationText(progress.second),
                color = secondaryColor,
                fontSize = 12.sp,
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The transcribe action disappears once any transcription value exists, including an empty
        // string, which also shows no text below.
        if (audioTranscription == null) SmallAction(R.string.transcribe, Icons.Filled.GraphicEq, linkColor, onTranscribeAudio)
        // This translate action toggles voice mode, which shows the voice translation row below;
        // it is not the transcription's text translation.
        SmallAction(R.string.translate, Icons.Filled.Translate, linkColor, onToggleVoiceMode)
    }
    if (audioTranscribing) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = contentColor, strokeWidth = 2.dp)
    } else if (!audioTranscription.isNullOrEmpty()) {
        Text(translatedTranscription ?: audioTranscription, color = contentColor, fontSize = 14.sp)
        // A transcription starting with "Error:" is shown as it is and gets no translate toggle.
        if (onToggleTranscriptionTranslation != null && !audioTranscription.startsWith("Error:")) {
            SmallAction(
                if (translatedTranscription != null) R.string.show_original else R.string.translate,
                Icons.Filled.Translate,
                linkColor,
                onToggleTranscriptionTranslation,
            )
        }
    }
    if (voiceModeEnabled) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(contentColor.copy(alpha = 0.18f))
                    .clickable(onClick = onTranslateVoice),
                contentAlignment = Alignment.Center,
            ) {
                // The round button shows a spinner while translating, a stop icon while playing
                // and the translate icon when idle; the same onTranslateVoice handles a tap in
                // every state.
                when (voiceTranslationState) {
                    VoiceTranslationState.Translating -> CircularProgressIndicator(modifier = Modifier.size(16.dp), color = contentColor, strokeWidth = 2.dp)
                    VoiceTranslationState.Playing -> Icon(Icons.Filled.Stop, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
                    VoiceTranslationState.Idle -> Icon(Icons.Filled.Translate, contentDescription = stringResource(R.string.translate), tint = contentColor, modifier = Modifier.size(18.dp))
                }
            }
            // The translated audio's position and duration show only while it plays.
            if (voiceTranslationState == VoiceTranslationState.Playing) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "${durationText(voiceTranslationPosition)} / ${durationText(voiceTranslationDuration)}",
                    color = secondaryColor,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun ImageContent(
    message: VaskMessage,
    contentColor: Color,
    secondaryColor: Color,
    linkColor: Color,
    onOpenAttachment: () -> Unit,
    onDownloadAttachment: () -> Unit,
    imageTranslation: String?,
    imageTranslating: Boolean,
    onTranslateImage: () -> Unit,
) {
    // Only the local copy is displayed, so a remote image appears after the download fills
    // attachmentLocalUri.
    val localUri = message.attachmentLocalUri
    // The picture is fetched once so the bubble can show it; the store keeps the local copy.
    LaunchedEffect(message.id, localUri) {
        // Keyed on the id and the local uri, so the effect runs again when the copy arrives but
        // then skips. A message without an attachmentId never triggers a download.
        if (localUri == null && message.attachmentId != null) onDownloadAttachment()
    }
    Box(
        modifier = Modifier
            .widthIn(min = 160.dp, max = 276.dp)
            .heightIn(min = 120.dp, max = 320.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(contentColor.copy(alpha = 0.1f))
            .clickable(onClick = onOpenAttachment),
        contentAlignment = Alignment.Center,
    ) {
        // Video attachments are never loaded as images. They, and images not yet downloaded, show
        // a placeholder icon, a play symbol for video.
        if (localUri != null && !message.isVideoAttachment) {
            AsyncImage(
                model = localUri,
                contentDescription = stringResource(R.string.image),
                contentScale = ContentScale.Crop,
                modifier = Modifier.widthIn(max = 276.dp).heightIn(max = 320.dp),
            )
        } else {
            Icon(
                if (message.isVideoAttachment) Icons.Filled.PlayCircle else Icons.Filled.Image,
                contentDescription = stringResource(R.string.image),
                tint = contentColor.copy(alpha = 0.7f),
                modifier = Modifier.size(40.dp),
            )
        }
    }
    message.text?.takeIf { it.isNotBlank() }?.let { Text(it, color = contentColor, fontSize = 15.sp) }
    // Translation is offered only for a displayed image: a spinner while running, the result once
    // it is non-empty, else the action.
    if (localUri != null && !message.isVideoAttachment) {
        when {
            imageTranslating -> CircularProgressIndicator(modifier = Modifier.size(16.dp), color = contentColor, strokeWidth = 2.dp)
            !imageTranslation.isNullOrEmpty() -> Text(imageTranslation, color = contentColor, fontSize = 14.sp)
            else -> SmallAction(R.string.translate, Icons.Filled.Translate, linkColor, onTranslateImage)
        }
    }
    // The loading label appears under the spinner while translating, and on its own if translating
    // is set before the image is local.
    if (imageTranslating) Text(stringResource(R.string.loading), color = secondaryColor, fontSize = 12.sp)
}

@Composable
private fun FileContent(
    message: VaskMessage,
    contentColor: Color,
    secondaryColor: Color,
    onOpenAttachment: () -> Unit,
) {
    // The whole row opens the attachment; the icon is a play symbol for video attachments.
    Row(
        modifier = Modifier.clickable(onClick = onOpenAttachment),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (message.isVideoAttachment) Icons.Filled.PlayCircle else Icons.AutoMirrored.Filled.InsertDriveFile,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column {
            // Falls back to the message preview text when there is no file name.
            Text(
                message.attachmentFileName ?: message.previewText(),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The size line appears only when the byte size is known.
            message.attachmentByteSize?.let { Text(it.fileSizeText(), color = secondaryColor, fontSize = 12.sp) }
        }
    }
    message.text?.takeIf { it.isNotBlank() }?.let { Text(it, color = contentColor, fontSize = 15.sp) }
}

@Composable
private fun ChecklistContent(
    message: VaskMessage,
    contentColor: Color,
    secondaryColor: Color,
    onToggleChecklistItem: ((String, Boolean) -> Unit)?,
    onOpenChecklist: (() -> Unit)?,
) {
    // A null item list counts as empty, giving a count of 0 of 0.
    val items = message.checklistItems.orEmpty()
    // The title and counter open the full checklist; with onOpenChecklist null they can't be
    // tapped.
    Column(Modifier.clickable(enabled = onOpenChecklist != null) { onOpenChecklist?.invoke() }) {
        Text(message.previewText(), color = contentColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The counter gets the checked and total counts. For example, 10 items with 3 checked pass
        // 3 and 10, though only the first 8 rows are drawn below.
        Text(stringResource(R.string.checklist_count, items.count { it.checked }, items.size), color = secondaryColor, fontSize = 12.sp)
    }
    // Each row sends its id with the flipped state, so tapping a checked item passes false; a null
    // callback makes the rows read-only.
    items.take(8).forEach { item ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onToggleChecklistItem != null) { onToggleChecklistItem?.invoke(item.id, !item.checked) }
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (item.checked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(item.text, color = contentColor, fontSize = 14.sp)
        }
    }
}

@Composable
private fun BookCardsContent(
    message: VaskMessage,
    contentColor: Color,
    secondaryColor: Color,
    linkColor: Color,
    onBookFormat: ((VaskBookCard, VaskBookFormatAction) -> Unit)?,
    onOpenBook: ((VaskBookCard) -> Unit)?,
) {
    // A missing payload or an empty card list falls back to plain text and draws no cards.
    val cards = message.bookCardPayload?.cards.orEmpty()
    if (cards.isEmpty()) {
        Text(message.text ?: message.previewText(), color = contentColor, fontSize = 15.sp)
        return
    }
    cards.forEach { card ->
        Row(verticalAlignment = Alignment.Top) {
            // The cover and its gap appear only when a cover URL exists; otherwise the text starts
            // at the left edge.
            if (card.coverProxyUrl != null) {
                AsyncImage(
                    model = card.coverProxyUrl,
                    contentDescription = card.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(width = 48.dp, height = 68.dp).clip(RoundedCornerShape(6.dp)),
                )
                Spacer(Modifier.width(8.dp))
            }
            Column {
                Text(card.title, color = contentColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (card.authors.isNotEmpty()) Text(card.authors.joinToString(", "), color = secondaryColor, fontSize = 12.sp, maxLines = 2)
                Text(card.sourceName, color = secondaryColor, fontSize = 11.sp)
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The open chip needs both an acquired copy and onOpenBook, and it shows the acquired
            // file name.
            val acquired = card.acquired
            if (acquired != null && onOpenBook != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(linkColor.copy(alpha = 0.18f))
                        .clickable { onOpenBook(card) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, tint = linkColor, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(acquired.fileName, color = linkColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // A format chip can be tapped only with a callback, an acquisitionId and no
            // disabledReason. Its label is the title, or else the upper-cased format, so "epub"
            // becomes "EPUB".
            card.formats.forEach { format ->
                val enabled = onBookFormat != null && format.acquisitionId != null && format.disabledReason == null
                BubbleChip(format.title ?: format.format.uppercase(), linkColor, enabled) { onBookFormat?.invoke(card, format) }
            }
        }
    }
}

@Composable
private fun MusicCardContent(message: VaskMessage, contentColor: Color, secondaryColor: Color) {
    // A null payload falls back to the preview text as the title and shows no artist.
    val card = message.musicCardPayload
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(contentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MusicNote, contentDescription = null, tint = contentColor)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(card?.title ?: message.previewText(), color = contentColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
            card?.artist?.let { Text(it, color = secondaryColor, fontSize = 12.sp, maxLines = 1) }
        }
    }
}

@Composable
private fun LinkPreviewCard(preview: VaskLinkPreview, contentColor: Color, secondaryColor: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(contentColor.copy(alpha = 0.1f))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The image appears only when a URL exists; below it, the site name falls back to the
        // domain.
        if (preview.imageUrl != null) {
            AsyncImage(
                model = preview.imageUrl,
                contentDescription = preview.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().heightIn(max = 150.dp).clip(RoundedCornerShape(8.dp)),
            )
        }
        (preview.siteName ?: preview.domain)?.let { Text(it, color = secondaryColor, fontSize = 11.sp) }
        // A blank title falls back to the file name; if both are blank, no title line is drawn.
        val title = preview.title.ifBlank { preview.fileName.orEmpty() }
        if (title.isNotBlank()) Text(title, color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
        preview.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = secondaryColor, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        preview.sizeBytes?.let { Text(it.fileSizeText(), color = secondaryColor, fontSize = 11.sp) }
    }
}

/**
 * Declared on ColumnScope so the row can align itself to the bubble's end edge.
 */
@Composable
private fun ColumnScope.MessageFooter(message: VaskMessage, isMine: Boolean, secondaryColor: Color, onResend: (() -> Unit)?) {
    Row(
        modifier = Modifier.align(Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The edited mark is hidden on deleted messages.
        if (message.editedAt != null && message.deletedAt == null) {
            Text(stringResource(R.string.edited), color = secondaryColor, fontSize = 11.sp, fontStyle = FontStyle.Italic)
        }
        Text(messageTimeText(message.createdAt), color = secondaryColor, fontSize = 11.sp)
        // Delivery status is drawn only on own messages. LocalSent is a faded single tick,
        // ServerAccepted a full single tick, Delivered a double tick, and Read a double tick in
        // its own colour.
        if (isMine) {
            when (message.status) {
                VaskMessageStatus.FAILED -> {
                    Icon(Icons.Filled.ErrorOutline, contentDescription = stringResource(R.string.failed_to_send), tint = VaskColors.destructiveRed, modifier = Modifier.size(15.dp))
                    // The resend icon appears only with a callback; without one, a failure shows
                    // as the error icon alone.
                    if (onResend != null) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = stringResource(R.string.send),
                            tint = secondaryColor,
                            modifier = Modifier.size(17.dp).clickable(onClick = onResend),
                        )
                    }
                }
                VaskMessageStatus.LocalSent -> Icon(Icons.Filled.Done, contentDescription = null, tint = secondaryColor.copy(alpha = 0.5f), modifier = Modifier.size(14.dp))
                VaskMessageStatus.ServerAccepted -> Icon(Icons.Filled.Done, contentDescription = null, tint = secondaryColor, modifier = Modifier.size(14.dp))
                VaskMessageStatus.Delivered -> Icon(Icons.Filled.DoneAll, contentDescription = null, tint = secondaryColor, modifier = Modifier.size(14.dp))
                VaskMessageStatus.Read -> Icon(Icons.Filled.DoneAll, contentDescription = null, tint = Color(0xFF7CF0A4), modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * A compact icon-and-label action. The icon has no content description, so the label text is what
 * accessibility services read.
 */
@Composable
private fun SmallAction(labelRes: Int, icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(stringResource(labelRes), color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun BubbleChip(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    // A disabled chip keeps its background but dims the text to 40% and ignores taps.
    Text(
        label,
        color = if (enabled) color else color.copy(alpha = 0.4f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(color.copy(alpha = 0.18f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** Local "HH:mm" of an ISO-8601 instant; empty when it can't be read. */
internal fun messageTimeText(createdAt: String): String = runCatching {
    // Formatted in the device's current zone with a 24-hour pattern; any parse failure gives an
    // empty string, so the footer shows no time.
    Instant.parse(createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

/** The day heading between messages of different days. */
@Composable
internal fun ChatDateSeparator(day: String) {
    // The day string is shown as given; this composable does no date formatting.
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            day,
            color = VaskColors.secondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(VaskColors.cardBackground.copy(alpha = 0.85f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}

/** The line above the first message that arrived unread. */
@Composable
internal fun NewMessagesDivider() {
    // The two weighted lines share the leftover width equally, which centres the label.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(VaskColors.accentBlue.copy(alpha = 0.5f)))
        Text(
            stringResource(R.string.new_messages),
            color = VaskColors.accentBlue,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        Box(Modifier.weight(1f).height(1.dp).background(VaskColors.accentBlue.copy(alpha = 0.5f)))
    }
}

/** The reactions of a message, one entry per emoji with its count when above one. */
@Composable
internal fun VaskReactionBadge(reactions: List<VaskMessageReaction>?, modifier: Modifier = Modifier) {
    // When aggregate yields no tallies, nothing is drawn, not even the empty pill.
    val tallies = VaskReactionOps.aggregate(reactions)
    if (tallies.isEmpty()) return
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(VaskColors.elevatedBackground)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tallies.forEach { tally ->
            Text(
                if (tally.count > 1) "${tally.emoji} ${tally.count}" else tally.emoji,
                color = VaskColors.primaryText,
                fontSize = 13.sp,
            )
        }
    }
}

/** The reply a bot is still writing, shown as an incoming bubble that grows as it streams. */
@Composable
internal fun BotDraftBubble(draft: String) {
    // Always on the incoming side with the card colour, and without a footer or status.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(VaskColors.cardBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // A blank draft shows only the typing indicator.
            if (draft.isNotBlank()) Text(draft, color = VaskColors.primaryText, fontSize = 15.sp)
            TypingIndicator()
        }
    }
}
