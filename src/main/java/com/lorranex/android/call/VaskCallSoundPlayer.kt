/*
 * Plays call sounds from one shared object: a looping raw resource through MediaPlayer, a
 * repeating ringback tone and a repeating reconnect beep through ToneGenerator, and untracked
 * one-shot clips. A single lock guards the shared state. The timed repeats run on main-looper
 * handlers that reschedule themselves until their active flag is cleared. Starting the loop or the
 * ringback first stops the looping player, and stopLooping tears down all three repeating sounds.
 */
package com.lorranex.android.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Звуки вызова: зацикленное воспроизведение ресурса, классический тон ожидания ответа
 * и сигнал переподключения.
 */
object VaskCallSoundPlayer {
    /**
     * Held while state changes and while each posted repeat starts its tone.
     */
    private val lock = Any()
    private var loopingPlayer: MediaPlayer? = null
    private var toneGenerator: ToneGenerator? = null
    /**
     * Rechecked under the lock inside each posted burst, so a stop between posts silences the next
     * burst.
     */
    private var ringbackActive = false
    private var ringbackHandler: Handler? = null

    fun startLooping(context: Context, rawResId: Int) {
        val app = context.applicationContext
        synchronized(lock) {
            // The previous loop is stopped and released first, so at most one looping player is
            // kept.
            stopLoopingLocked()
            try {
                val afd = app.resources.openRawResourceFd(rawResId)
                val player = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close()
                    isLooping = true
                    // Playback starts only after prepareAsync completes, and a start failure is
                    // swallowed.
                    setOnPreparedListener { mp -> runCatching { mp.start() } }
                    setOnErrorListener { mp, _, _ ->
                        runCatching { mp.release() }
                        // The field is cleared only if it still holds this player, so an error
                        // from an older player cannot drop a newer one.
                        if (loopingPlayer === mp) loopingPlayer = null
                        true
                    }
                    prepareAsync()
                }
                loopingPlayer = player
            } catch (_: Throwable) {
                // If opening or configuring the player fails, no loop is kept and nothing is
                // thrown.
                loopingPlayer = null
            }
        }
    }

    fun startClassicRingback() {
        synchronized(lock) {
            stopLoopingLocked()
            stopToneRingbackLocked()
            ringbackActive = true
            toneGenerator = runCatching {
                // If the generator cannot be created, the timing still runs but no tone sounds.
                ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            }.getOrNull()
            // Bursts run on the main thread whichever thread called this.
            ringbackHandler = Handler(Looper.getMainLooper())
            scheduleRingbackBurst()
        }
    }

    /**
     * Pending posts are cleared first so only one chain exists. Each burst plays a 1000 ms tone,
     * then queues the next one 4000 ms later, giving one tone about every four seconds.
     */
    private fun scheduleRingbackBurst() {
        ringbackHandler?.removeCallbacksAndMessages(null)
        if (!ringbackActive) return
        ringbackHandler?.post {
            synchronized(lock) {
                if (!ringbackActive) {
                    return@post
                }
                toneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
            }
            // This runs outside the lock. The next burst checks the flag again, and a handler
            // nulled by a stop turns this into a no-op.
            ringbackHandler?.postDelayed({ scheduleRingbackBurst() }, 4_000L)
        }
    }

    private var reconnectActive = false
    private var reconnectHandler: Handler? = null
    private var reconnectToneGen: ToneGenerator? = null

    fun startReconnecting() {
        synchronized(lock) {
            // Repeated starts are ignored while beeping, whereas ringback restarts on each call.
            if (reconnectActive) return
            reconnectActive = true
            reconnectToneGen = runCatching {
                ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            }.getOrNull()
            reconnectHandler = Handler(Looper.getMainLooper())
            scheduleReconnectBeep()
        }
    }

    /**
     * Follows the ringback pattern with a 200 ms beep every 1500 ms.
     */
    private fun scheduleReconnectBeep() {
        reconnectHandler?.removeCallbacksAndMessages(null)
        if (!reconnectActive) return
        reconnectHandler?.post {
            synchronized(lock) {
                if (!reconnectActive) return@post
                reconnectToneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            }
            reconnectHandler?.postDelayed({ scheduleReconnectBeep() }, 1_500L)
        }
    }

    fun stopReconnecting() {
        synchronized(lock) {
            reconnectActive = false
            reconnectHandler?.removeCallbacksAndMessages(null)
            reconnectHandler = null
            runCatching { reconnectToneGen?.stopTone() }
            runCatching { reconnectToneGen?.release() }
            reconnectToneGen = null
        }
    }

    fun stopLooping() {
        synchronized(lock) {
            stopLoopingLocked()
            stopToneRingbackLocked()
            // The lock is already held here, but synchronized is reentrant, so this nested call
            // can take it again.
            stopReconnecting()
        }
    }

    /**
     * The caller must hold the lock, and stop or release failures are ignored.
     */
    private fun stopLoopingLocked() {
        loopingPlayer?.let {
            runCatching {
                if (it.isPlaying) it.stop()
            }
            runCatching { it.release() }
        }
        loopingPlayer = null
    }

    private fun stopToneRingbackLocked() {
        ringbackActive = false
        ringbackHandler?.removeCallbacksAndMessages(null)
        ringbackHandler = null
        runCatching { toneGenerator?.stopTone() }
        runCatching { toneGenerator?.release() }
        toneGenerator = null
    }

    /** Однократное воспроизведение без петли. */
    fun playOneShot(context: Context, rawResId: Int, volume: Float = 1f) {
        val app = context.applicationContext
        // Each call makes its own untracked player that releases itself on completion or error, so
        // stopLooping cannot stop it. Setup failures are swallowed.
        runCatching {
            val afd = app.resources.openRawResourceFd(rawResId)
            val player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // The same volume is set on both channels, and the default 1f is full volume.
                setVolume(volume, volume)
                isLooping = false
                setOnCompletionListener { mp ->
                    runCatching { mp.release() }
                }
                setOnErrorListener { mp, _, _ ->
                    runCatching { mp.release() }
                    true
                }
                setOnPreparedListener { mp ->
                    runCatching { mp.start() }
                }
                prepareAsync()
            }
        }
    }
}
