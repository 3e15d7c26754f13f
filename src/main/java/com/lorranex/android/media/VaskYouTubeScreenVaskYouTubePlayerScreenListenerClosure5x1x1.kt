/*
 * A player listener that copies ExoPlayer events into shared Compose state. The playing flag
 * follows isPlaying, durationMs is read once the player is ready, and errors fill errorText and
 * clear loading. These states belong to the listener's creator, so any UI that reads them
 * recomposes as playback changes.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.lorranex.android.ui.VaskLiveLog

class VaskYouTubeScreenVaskYouTubePlayerScreenListenerClosure5x1x1(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationMs: MutableState<Long>,
    private val errorText: MutableState<String>,
    private val loading: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // While the length is unknown, Media3 reports duration as C.TIME_UNSET, which is
            // negative. Coercing the value keeps durationMs at 0 or above.
            durationMs.value = player.duration.coerceAtLeast(0L)
        } else if (state == Player.STATE_ENDED) {
            // Marks playback as stopped once the media reaches its end.
            playing.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Records the error's code name in the live log and in errorText, and clears loading;
        // playing is left unchanged.
        VaskLiveLog.append("youtube: error ${error.errorCodeName}")
        errorText.value = "Playback error: ${error.errorCodeName}"
        loading.value = false
    }
}
