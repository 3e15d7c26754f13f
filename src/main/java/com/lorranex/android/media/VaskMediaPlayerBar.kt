/*
 * Shows a compact rounded player strip for at most one media source at a time and exposes helpers
 * that tell callers whether such a strip is showing and which screen it opens. The composable
 * checks sources in a fixed order. A local item from VaskMediaPlayerController comes first. Next
 * is a YouTube video from VaskVideoMedia, but only while its own screen is hidden. Last is an
 * active VaskWebMedia source that has a nowPlaying value. Each source's state is turned into
 * title, subtitle, progress fraction, time labels, artwork and callbacks, and all of these go to
 * the private bar layout.
 */
package com.lorranex.android.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.durationText

// Компактный mini-player, пока что-то играет. Все источники рисуются
// одним каркасом [bar] (обложка 38dp + заголовок/подзаголовок + play/pause + ✕,
// под ними метки времени и LinearProgressIndicator внизу).
//
// Источники по приоритету:
//   • local — [VaskMediaPlayerController.currentItem].
//   • YouTube — [VaskVideoMedia.nowPlaying], только когда полный плеер не на экране.
//   • веб — [VaskWebMedia.active] с непустым nowPlaying.
//
// - Тап по полосе = [onClick].
// - ✕ — stop текущего источника.
@Composable
fun VaskMediaPlayerBar(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The local item is read straight from the controller object, and while it is non-null no
    // YouTube or web bar is drawn.
    val local = VaskMediaPlayerController.currentItem
    if (local != null) {
        // The progress division is guarded only against a zero total and is not clamped here; bar
        // clamps it before drawing.
        val c = VaskMediaPlayerController
        bar(
            title = local.title,
            subtitle = local.subtitle,
            isPlaying = c.isPlaying,
            progress = if (c.totalSeconds > 0L) c.progressSeconds.toFloat() / c.totalSeconds else 0f,
            elapsed = durationText(c.progressSeconds),
            total = durationText(c.totalSeconds),
            artwork = { LocalArtwork(local) },
            onToggle = { c.toggle() },
            onClose = { c.close() },
            onClick = onClick,
            modifier = modifier,
        )
    } else {
        // YouTube-полоса видна, только пока полноэкранный плеер не показан.
        val yt = VaskVideoMedia.nowPlaying
        // If a video exists but its full screen is visible, control falls through to the web
        // branch, so a web bar can appear instead.
        if (yt != null && !VaskVideoMedia.screenVisible) {
            bar(
                title = yt.title.ifEmpty { "YouTube" },
                subtitle = yt.author.ifEmpty { "YouTube" },
                isPlaying = yt.isPlaying,
                progress =
                    if (yt.durationMs > 0L) {
                        (yt.positionMs.toFloat() / yt.durationMs).coerceIn(0f, 1f)
                    } else {
                        // A zero duration gives an empty bar instead of dividing by zero. For
                        // example, positionMs 90000 of durationMs 180000 gives 0.5, and the labels
                        // come from durationText(90) and durationText(180).
                        0f
                    },
                elapsed = durationText(yt.positionMs / 1000L),
                total = durationText(yt.durationMs / 1000L),
                artwork = { WebArtwork("https://i.ytimg.com/vi/${yt.videoId}/hqdefault.jpg") },
                onToggle = { VaskVideoMedia.toggle() },
                onClose = { VaskVideoMedia.stop() },
                onClick = onClick,
                modifier = modifier,
            )
        } else {
            val web = VaskWebMedia.active
            // The safe call means a missing active source and a source with nothing playing both
            // leave now null, and then nothing is rendered.
            val now = web?.nowPlaying
            if (web != null && now != null) {
                // Empty label or artist values fall back to the source's sourceName, so the two
                // text lines are never blank for this source.
                bar(
                    title = now.label.ifEmpty { web.sourceName },
                    subtitle = now.artist.ifEmpty { web.sourceName },
                    isPlaying = now.isPlaying,
                    progress = if (now.duration > 0) (now.position / now.duration).toFloat().coerceIn(0f, 1f) else 0f,
                    elapsed = durationText(now.position.toLong()),
                    total = durationText(now.duration.toLong()),
                    artwork = { WebArtwork(now.artworkURL) },
                    onToggle = { web.togglePlayback() },
                    onClose = { web.stop() },
                    onClick = onClick,
                    modifier = modifier,
                )
            }
        }
    }
}

/** Layout-каркас полосы — общий для всех источников. */
@Composable
private fun bar(
    title: String,
    subtitle: String,
    isPlaying: Boolean,
    progress: Float,
    elapsed: String,
    total: String,
    artwork: @Composable () -> Unit,
    onToggle: () -> Unit,
    onClose: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The same shape is used for the shadow and the clip, so the card edge and its shadow outline
    // match.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters here. The shadow comes before clip, with clip = false, so it is not
    // cut off. The background follows clip so it is rounded, and clickable comes last so its
    // ripple stays inside the rounded shape.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .shadow(if (VaskColors.dark) 7.dp else 12.dp, shape, clip = false)
                .clip(shape)
                .background(if (VaskColors.dark) VaskColors.cardBackground else Color(0xFFF7F8FA))
                .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The artwork slot is a caller-supplied composable, so each source decides how its
            // 38dp image is loaded.
            artwork()
            Spacer(Modifier.width(10.dp))
            // The weight lets the text column take all width the buttons leave over, so long
            // titles are shortened with an ellipsis instead of pushing the buttons off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = VaskColors.primaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = VaskColors.secondaryText,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // As a nested clickable, the button receives the tap itself, so toggling does not also
            // fire the strip's onClick.
            IconButton(onClick = onToggle, modifier = Modifier.size(40.dp)) {
                // The icon and its accessibility label both follow isPlaying: while playing it
                // offers pause, otherwise play.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = stringResource(if (isPlaying) R.string.media_pause else R.string.media_play),
                    modifier = Modifier.size(26.dp),
                    tint = VaskColors.accentBlue,
                )
            }
            // Close runs the source-specific onClose, such as controller close, video stop or web
            // stop, and does not navigate.
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.media_close),
                    modifier = Modifier.size(18.dp),
                    tint = VaskColors.secondaryText,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(elapsed, color = VaskColors.secondaryText, fontSize = 10.sp)
            // The weighted spacer pushes the total-time label to the right edge, opposite the
            // elapsed label.
            Spacer(Modifier.weight(1f))
            Text(total, color = VaskColors.secondaryText, fontSize = 10.sp)
        }
        // Clamping here covers the local path, which is not clamped earlier. For example, 130
        // seconds of a 120-second track would give 1.08 and is shown as 1.0.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = VaskColors.accentBlue,
            trackColor = VaskColors.separator,
        )
    }
}

@Composable
private fun LocalArtwork(item: VaskMediaItem) {
    // The bitmap comes from the controller's shared state, not from item; item only feeds the
    // fallback avatar.
    val bmp = VaskMediaPlayerController.artBitmap
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Без обложки — аватар по названию (VaskAvatar).
        com.lorranex.android.ui.VaskAvatar(item.title, item.avatarUri, 38.dp)
    }
}

/** Обложка YouTube и веб-источников — по URL через Coil; пустой URL даёт только фон. */
@Composable
private fun WebArtwork(url: String) {
    // The tinted box is the visible placeholder whenever the image is still loading or there is
    // nothing to load.
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(VaskColors.elevatedBackground),
        contentAlignment = Alignment.Center,
    ) {
        // A blank URL becomes a null model, so Coil gets no request and only the box background
        // shows.
        AsyncImage(
            model = url.ifBlank { null },
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Crop,
        )
    }
}

// ─── Видимость полос и экраны, которые они разворачивают ───

/** true ⇔ полоса mini-player'а YouTube видна: YT-state есть, локал бездействует,
 *  а полный плеер не на экране. */
fun videoMiniPlayerVisible(): Boolean =
    VaskMediaPlayerController.currentItem == null &&
        VaskVideoMedia.nowPlaying != null &&
        !VaskVideoMedia.screenVisible

/** target для [videoMiniPlayerVisible] — экран YouTube-плеера для текущего видео. */
fun videoMiniPlayerScreen(): Screen? =
    VaskVideoMedia.nowPlaying?.let {
        // An empty author becomes null for the screen target, while the title is passed through
        // unchanged even if empty.
        Screen.YouTubePlayer(
            videoId = it.videoId,
            title = it.title,
            author = it.author.ifEmpty { null },
        )
    }

/** true ⇔ веб-полоса видна: локал бездействует, [VaskWebMedia.module] не задан,
 *  а у активного источника есть nowPlaying. */
fun webMiniPlayerVisible(): Boolean =
    VaskMediaPlayerController.currentItem == null &&
        VaskWebMedia.module == null &&
        VaskWebMedia.active?.nowPlaying != null

/** target для [webMiniPlayerVisible] — маппинг модуля активного источника на Screen. */
fun webMiniPlayerScreen(): Screen? =
    when (VaskWebMedia.active?.let { VaskWebMediaHosts.moduleOf(it) }) {
        // A missing active source, or a module with no case here, falls to else and yields no
        // target.
        VaskWebMediaModule.Spotify -> Screen.Spotify
        VaskWebMediaModule.YouTubeMusic -> Screen.YouTubeMusic
        VaskWebMediaModule.YandexMusic -> Screen.YandexMusic
        else -> null
    }
