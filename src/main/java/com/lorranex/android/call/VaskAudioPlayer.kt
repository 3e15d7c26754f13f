/*
 * Plays one local audio file at a time, chosen by URI, and exposes Compose state for the URI that
 * is playing, the elapsed seconds and the total length. toggle always stops the current player
 * first. It then either returns, when the same URI was passed again, or opens a new MediaPlayer on
 * the file. While a player exists, a runnable on the main looper refreshes progressSeconds every
 * 250 ms. stop is the single teardown path: it cancels that runnable, releases the player and
 * zeroes every state field. A clip that finishes posts stop to the same handler.
 */
package com.lorranex.android.call

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorranex.android.ui.toFilePath
import java.io.File

class VaskAudioPlayer {
    /**
     * Non-null only between a successful toggle and the next stop; the progress runnable uses it
     * to decide whether to keep rescheduling itself.
     */
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null

    /**
     * null means nothing is playing, so a UI can compare each row's URI against this value to
     * choose a play or stop icon.
     */
    var playingUri by mutableStateOf<String?>(null)
        private set
    var progressSeconds by mutableStateOf(0L)
        private set
    var totalSeconds by mutableStateOf(0L)
        private set

    /**
     * Returns true when it stopped the URI that was already playing, or when it started the new
     * one. Returns false when the URI has no file path, when the file is missing, or when
     * MediaPlayer setup throws; in that last case stop resets every state field.
     */
    fun toggle(uri: String): Boolean {
        if (playingUri == uri) {
            stop()
            return true
        }
        // Stopping before the new clip opens keeps at most one player alive, so a failed start
        // leaves nothing playing rather than the previous clip.
        stop()
        val path = uri.toFilePath() ?: return false
        val file = File(path)
        if (!file.exists()) return false
        return runCatching {
            val nextPlayer = MediaPlayer()
            nextPlayer.setDataSource(path)
            nextPlayer.setOnCompletionListener {
                handler.post { stop() }
            }
            nextPlayer.prepare()
            nextPlayer.start()
            player = nextPlayer
            playingUri = uri
            progressSeconds = 0L
            // The duration is in milliseconds and is cut to whole seconds: 2,750 ms gives 2. A
            // negative duration is clamped to 0.
            totalSeconds = (nextPlayer.duration / 1000L).coerceAtLeast(0L)
            scheduleProgress()
            true
        }.getOrElse {
            stop()
            false
        }
    }

    private fun scheduleProgress() {
        // Removing the earlier runnable first keeps a second polling loop from running next to the
        // old one.
        progressRunnable?.let(handler::removeCallbacks)
        progressRunnable = object : Runnable {
            override fun run() {
                progressSeconds = ((player?.currentPosition ?: 0) / 1000L).coerceAtLeast(0L)
                if (player != null) {
                    // The runnable reposts itself only while a player exists, so after stop nulls
                    // the player the loop ends on its own.
                    handler.postDelayed(this, 250L)
                }
            }
        }
        handler.post(progressRunnable!!)
    }

    fun stop() {
        // The callback is removed before the player is released, so no queued progress read
        // touches a released player.
        progressRunnable?.let(handler::removeCallbacks)
        progressRunnable = null
        // stop and release are each wrapped so that a player in an invalid state still gets
        // released and the fields are still reset.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playingUri = null
        progressSeconds = 0L
        totalSeconds = 0L
    }
}
