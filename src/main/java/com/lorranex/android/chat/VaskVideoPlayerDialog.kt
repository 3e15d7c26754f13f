/*
 * Plays a chat video in a borderless full-screen dialog. The playable URI is worked out in a
 * background coroutine, with local files passed through dolbyVisionPlaybackFile in the cache
 * directory. Only once that URI is known is an ExoPlayer built, remembered per source and drawn
 * into a TextureView. A playing flag shared by the tap handler and the overlay keeps playWhenReady
 * and the play icon in step, and two disposable effects tie the system bars and the player to the
 * composition.
 */
package com.lorranex.android.chat

import android.app.Activity
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lorranex.android.R
import com.lorranex.android.ui.toFilePath
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen player for a chat video at [uri] (a file path, file:, content: or http URL). A local
 * MP4 is played from its Dolby Vision re-tagged copy when it needs one. The system bars are hidden
 * while it is open; tapping the picture pauses and resumes.
 */
@Composable
fun VaskVideoPlayerDialog(uri: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Default width and inset fitting are off, so the black box can cover the whole screen, under
    // the bars too.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // Keyed on the dialog's view; bars are hidden on entry, and nothing happens if the view's
        // context is not an Activity.
        DisposableEffect(view) {
            (view.context as? Activity)?.let { activity ->
                WindowCompat.getInsetsController(activity.window, view).hide(WindowInsetsCompat.Type.systemBars())
            }
            // Returned as the effect's result, so its dispose step runs when the dialog leaves
            // composition or the view changes.
            VaskChatThreadScreenVaskVideoPlayerDialogLambdaLambdaInlinedOnDisposeClosure447x446x1(view)
        }
        // The re-tagged copy is written off the main thread; null until it is ready.
        val playable by produceState<Uri?>(null, uri) {
            value = withContext(Dispatchers.IO) {
                // Only a path that maps to an existing file counts as local; anything else,
                // including a missing file, is parsed as a URI.
                val local = uri.toFilePath()?.let(::File)?.takeIf { it.exists() }
                if (local != null) Uri.fromFile(dolbyVisionPlaybackFile(local, context.cacheDir)) else Uri.parse(uri)
            }
        }
        // Starts true to match playWhenReady below.
        var playing by remember { mutableStateOf(true) }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val source = playable
            // A spinner shows while the URI is being worked out; the close button below still
            // works meanwhile.
            if (source == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            } else {
                // A new player is built for each source; the same instance is reused across
                // recompositions.
                val player = remember(source) {
                    ExoPlayer.Builder(context).build().apply {
                        addListener(VaskChatThreadScreenVaskVideoPlayerDialogPlayerClosure2x1x1x1())
                        setMediaItem(MediaItem.fromUri(source))
                        // Plays once with no looping and starts as soon as it is prepared.
                        repeatMode = Player.REPEAT_MODE_OFF
                        playWhenReady = true
                        prepare()
                    }
                }
                // Keyed on the player, so its dispose step runs when the dialog closes or a new
                // source replaces the player.
                DisposableEffect(player) {
                    VaskChatThreadScreenVaskVideoPlayerDialogLambdaLambdaLambdaInlinedOnDisposeClosure465x452x451x1(player)
                }
                // Attaches the player's video output to the TextureView as that view is created.
                AndroidView(
                    factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                            // Flipping the flag and playWhenReady together keeps the overlay in
                            // step with playback; indication is null, so the tap shows no ripple.
                            playing = !playing
                            player.playWhenReady = playing
                        },
                )
                // The play icon shows only while paused, on a translucent circle over the video.
                if (!playing) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(72.dp)
                            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                            .padding(12.dp),
                    )
                }
            }
            // Drawn last in the box, so it sits above the video and the spinner and stays
            // tappable.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(40.dp)
                    .background(Color.Black.copy(alpha = 0.45f), CircleShape),
            ) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
            }
        }
    }
}
