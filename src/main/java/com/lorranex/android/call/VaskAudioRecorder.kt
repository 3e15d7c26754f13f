/*
 * Records the microphone into an AAC audio file in an MPEG-4 container and publishes Compose state
 * for the recording flag, the elapsed seconds and a rolling amplitude waveform. start configures
 * and starts a MediaRecorder and seeds a flat 18-bar waveform. The caller must then call tick
 * periodically while recording; each call advances durationSeconds and appends one amplitude bar.
 * stop finishes the file and returns it together with its length in seconds. The recorder and its
 * output path are held only between start and stop.
 */
package com.lorranex.android.call

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.math.roundToInt

class VaskAudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    /**
     * Wall-clock start time in milliseconds; both tick and stop measure elapsed time against it.
     */
    private var startedAt = 0L
    private var recorderOutputPath: String? = null

    var isRecording by mutableStateOf(false)
        private set
    var durationSeconds by mutableStateOf(0L)
        private set
    /**
     * Bar heights from 1 to 10, oldest first, capped at 44 entries by tick.
     */
    val waveformBuckets: SnapshotStateList<Int> = mutableStateListOf<Int>()
    var amplitudeUpdatesCount by mutableStateOf(0L)
        private set
    var lastAmplitudeBucket by mutableStateOf(0)
        private set

    /**
     * Returns false if any setup step throws. The state fields are assigned only after prepare and
     * start succeed, so a failed start leaves the previous state as it was.
     */
    fun start(file: File): Boolean {
        return runCatching {
            // On API 31 and later the recorder is built with the Context; older releases use the
            // deprecated no-argument constructor.
            val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
            recorder = nextRecorder
            recorderOutputPath = file.absolutePath
            startedAt = System.currentTimeMillis()
            durationSeconds = 0L
            amplitudeUpdatesCount = 0L
            lastAmplitudeBucket = 0
            waveformBuckets.clear()
            // Eighteen bars of height 1 give the waveform a flat baseline before the first tick
            // arrives.
            repeat(18) { waveformBuckets.add(1) }
            isRecording = true
            true
        }.getOrDefault(false)
    }

    /**
     * Does nothing unless a recording is running, so a timer that keeps ticking after stop is
     * harmless.
     */
    fun tick() {
        if (!isRecording) return
        durationSeconds = ((System.currentTimeMillis() - startedAt) / 1_000L).coerceAtLeast(0L)
        // maxAmplitude reports the peak since its previous read, so each tick sees the loudest
        // sample since the tick before; a read that throws counts as silence.
        val amplitude = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        // Scales the peak against Short.MAX_VALUE onto 0 to 16, rounds it and caps it at 10. A
        // peak of 8,192 gives 0.25 × 16 = 4. A peak of 24,000 gives about 11.7, which rounds to 12
        // and is capped to 10.
        val normalizedBucket = ((amplitude.toFloat() / Short.MAX_VALUE.toFloat()) * 16f)
            .roundToInt()
            .coerceIn(0, 10)
        lastAmplitudeBucket = normalizedBucket
        amplitudeUpdatesCount += 1L
        // The stored bar is at least 1, so a silent tick still draws a visible bar, while
        // lastAmplitudeBucket keeps the raw 0.
        waveformBuckets.add(normalizedBucket.coerceAtLeast(1))
        // Drops bars from the front, so only the newest 44 remain.
        while (waveformBuckets.size > 44) {
            waveformBuckets.removeAt(0)
        }
    }

    /**
     * Returns null when no recording is active. It also returns null when MediaRecorder.stop
     * throws; in that case the recorder is still released and the state is reset.
     */
    fun stop(): Pair<File, Long>? {
        val currentRecorder = recorder ?: return null
        // Duration is taken before stopping and is at least 1 second, so a 400 ms recording
        // reports 1.
        val duration = ((System.currentTimeMillis() - startedAt) / 1_000L).coerceAtLeast(1L)
        val outputPath = runCatching {
            val path = recorderOutputPath
            currentRecorder.stop()
            path
        }.getOrNull()
        // Released whether or not stop succeeded, so the microphone is freed on both paths.
        currentRecorder.release()
        recorder = null
        recorderOutputPath = null
        isRecording = false
        durationSeconds = duration
        return outputPath?.let { File(it) to duration }
    }
}
