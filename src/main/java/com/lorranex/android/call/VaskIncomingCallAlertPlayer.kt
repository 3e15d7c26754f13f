/*
 * Plays a looping ringtone from a raw resource and a repeating vibration for an incoming call, and
 * stops both on request or after 45 seconds. The player, the vibrator and the watchdog runnable
 * are shared state, and every change to them happens under one lock. Each start first tears down
 * any previous ring, so only one ring is active at a time. A watchdog posted on the main looper
 * takes the lock when it fires and stops whatever is still active. Each step records a success or
 * failure marker in the diagnostics store, and audio and vibration failures are caught separately,
 * so one can run without the other.
 */
package com.lorranex.android.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.lorranex.android.R
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore

/** Звук и вибрация входящего звонка. */
object VaskIncomingCallAlertPlayer {
    /**
     * 45 000 ms, which is 45 seconds. The watchdog waits this long before it stops a ring.
     */
    private const val MAX_RING_MS = 45_000L

    private val lock = Any()
    /**
     * Non-null only while a ringtone player exists. The watchdog and the error listener check it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only when the device has a vibrator. It is cleared again on stop.
     */
    private var vibrator: Vibrator? = null
    /**
     * Bound to the main looper, so the watchdog runs on the main thread whichever thread called
     * start.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    private var watchdogRunnable: Runnable? = null

    fun start(context: Context) {
        // The application context is used because the player listeners and the watchdog keep it
        // after start returns.
        val app = context.applicationContext
        synchronized(lock) {
            // Stops any current ring and disarms its watchdog, so a repeated start does not leave
            // a second player or timer running.
            stopLocked(app)
            startVibration(app)
            val opened = runCatching {
                val afd = app.resources.openRawResourceFd(R.raw.vask_call_incoming)
                val mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                mp.isLooping = true
                // Playback begins only when asynchronous preparation completes. This listener runs
                // later, after start has returned.
                mp.setOnPreparedListener { prepared ->
                    runCatching { prepared.start() }
                        .onSuccess { VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneStarted") }
                        .onFailure { VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneStarted", false) }
                }
                // Clears the field only if it still holds this player, so an error from an old
                // player leaves a newer one in place. Returning true marks the error as handled.
                mp.setOnErrorListener { player, _, _ ->
                    runCatching { player.release() }
                    if (mediaPlayer === player) mediaPlayer = null
                    VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneStarted", false)
                    true
                }
                // Returns immediately, so start does not wait for the audio to load.
                mp.prepareAsync()
                mp
            }
            // "Asset found" here means the whole player setup succeeded. It does not mean any
            // sound has played yet.
            if (opened.isSuccess) {
                VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneAssetFound")
            }
            if (opened.exceptionOrNull() != null) {
                VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneAssetFound", false)
                VaskMessengerRuntimeDiagnosticsStore.mark(app, "incomingCallRingtoneStarted", false)
            }
            // Null when setup failed, so a later stop or watchdog deals only with the vibrator.
            mediaPlayer = opened.getOrNull()
            // Armed even if both audio and vibration failed. In that case it finds both fields
            // null and does nothing.
            armWatchdog(app)
        }
    }

    // Автоматически останавливает звонок, если его не остановили за MAX_RING_MS.
    private fun armWatchdog(context: Context) {
        disarmWatchdog()
        val r = Runnable {
            synchronized(lock) {
                // If the ring was already stopped, nothing is marked and nothing is stopped.
                if (mediaPlayer != null || vibrator != null) {
                    VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallRingTimeoutAutoStopped")
                    stopLocked(context)
                }
            }
        }
        watchdogRunnable = r
        watchdogHandler.postDelayed(r, MAX_RING_MS)
    }

    private fun disarmWatchdog() {
        // Removing the pending runnable prevents an old timeout from stopping a ring started
        // later.
        watchdogRunnable?.let(watchdogHandler::removeCallbacks)
        watchdogRunnable = null
    }

    fun stop(context: Context) {
        synchronized(lock) {
            stopLocked(context.applicationContext)
        }
    }

    /**
     * Callers must already hold the lock.
     */
    private fun stopLocked(context: Context) {
        disarmWatchdog()
        mediaPlayer?.let { player ->
            runCatching {
                // Wrapped on its own, so release still runs if stopping throws.
                if (player.isPlaying) player.stop()
            }
            runCatching { player.release() }
            // Marked only when a player actually existed.
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallRingtoneStopped")
        }
        mediaPlayer = null
        stopVibration()
    }

    private fun startVibration(context: Context) {
        runCatching {
            val v =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // With no vibrator, the field stays null and only the failure marker is recorded.
            if (!v.hasVibrator()) {
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallVibrationStarted", false)
            } else {
                vibrator = v
                // Timings are 0 ms delay, then 400 ms on and 400 ms off. Repeat index 0 loops the
                // pattern from its start until cancel is called.
                val pattern = longArrayOf(0, 400, 400)
                val effect = VibrationEffect.createWaveform(pattern, 0)
                // API 33 and later use VibrationAttributes. Older versions use the overload that
                // takes AudioAttributes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val attrs = VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_RINGTONE)
                        .build()
                    v.vibrate(effect, attrs)
                } else {
                    @Suppress("DEPRECATION")
                    v.vibrate(
                        effect,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                    )
                }
                VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallVibrationStarted")
            }
        }.onFailure {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallVibrationStarted", false)
        }
    }

    private fun stopVibration() {
        // Any error from cancel is ignored, and the field is cleared either way.
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
