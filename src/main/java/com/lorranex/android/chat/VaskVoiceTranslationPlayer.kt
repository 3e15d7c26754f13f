/*
 * Streams translated speech from an HTTP endpoint as newline-delimited JSON and turns each base64
 * WAV segment into raw PCM. It hands that PCM to a playback thread through a blocking queue. The
 * playback thread accumulates PCM until the shared empty end marker arrives, then wraps it in a 16
 * kHz mono 16-bit WAV in the cache directory and plays it with MediaPlayer. A main-thread ticker
 * reports progress every 300 ms while a session is active. Each start increments a session number,
 * so threads left from earlier sessions see they are outdated and stop changing shared state. Both
 * stop() and the stream's end enqueue the marker, which unblocks the collector.
 */
package com.lorranex.android.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.lorranex.android.ui.VaskLiveLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Translated TTS voice playback.
 *
 * The HTTP stream is read on a background thread; decoded PCM segments feed a blocking queue that a playback
 * thread collects. Once the stream ends, the collected PCM is written to a WAV file and played with [MediaPlayer].
 */
class VaskVoiceTranslationPlayer {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var playbackThread: Thread? = null
    private var streamThread: Thread? = null
    private var connection: HttpURLConnection? = null
    private var onProgress: ((Long, Long) -> Unit)? = null

    /**
     * Cleared by stop(), by the completion listener and by the playback thread's finally block;
     * every loop checks it together with the session number.
     */
    @Volatile private var active = false
    @Volatile private var stoppedByUser = false
    @Volatile private var startedPlayback = false
    @Volatile private var audioTrackRef: AudioTrack? = null
    /**
     * Set by the stream thread before it queues the end marker, so the playback thread sees it
     * once collection ends.
     */
    @Volatile private var streamFailed: String? = null
    /**
     * Running count of decoded PCM bytes; totalSeconds follows at 32000 bytes per second, e.g.
     * 96000 bytes gives 3.
     */
    @Volatile private var receivedPcmBytes = 0L
    @Volatile private var totalSeconds = 0L
    @Volatile private var playbackStartedAtMs = 0L
    @Volatile private var writtenBytesTotal = 0L
    @Volatile private var generation = 0

    @Volatile private var queue = LinkedBlockingQueue<ByteArray>()
    /**
     * Compared by reference, so only this instance ends collection; wavToPcm returns null rather
     * than an empty array, so real segments are never empty.
     */
    private val endMarker = ByteArray(0)

    fun start(
        context: Context,
        token: String,
        baseUrl: String,
        attachmentId: String,
        targetLanguage: String,
        onState: (VoiceTranslationState) -> Unit,
        onError: (String) -> Unit,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        // Stopping first makes a restart cancel the previous threads; the flags are then reset, and
        // older threads that are still running see the newer session number and leave them alone.
        stop()
        // Captured by every closure below to tell this session from any newer one.
        val session = ++generation
        this.onProgress = onProgress
        active = true
        startedPlayback = false
        stoppedByUser = false
        streamFailed = null
        receivedPcmBytes = 0
        totalSeconds = 0
        playbackStartedAtMs = 0
        writtenBytesTotal = 0
        // A fresh queue keeps the end marker that stop() just queued from ending the new session
        // at once.
        queue = LinkedBlockingQueue()
        val sessionQueue = queue

        val progressTicker = object : Runnable {
            override fun run() {
                // Returning without rescheduling is what ends the ticker once the session stops or
                // is replaced.
                if (!active || stoppedByUser || generation != session) return
                if (playbackStartedAtMs > 0) {
                    val currentMs = System.currentTimeMillis() - playbackStartedAtMs
                    // ~16000 Hz × 2 bytes = 32000 bytes/sec
                    val consumedSec = (writtenBytesTotal / 32000).coerceAtMost(currentMs / 1000)
                    this@VaskVoiceTranslationPlayer.onProgress?.invoke(consumedSec, totalSeconds)
                }
                mainHandler.postDelayed(this, 300)
            }
        }
        mainHandler.postDelayed(progressTicker, 300)

        playbackThread = Thread {
            val baos = ByteArrayOutputStream()
            var pcmBytes = 0L
            try {
                while (true) {
                    val chunk = sessionQueue.take()
                    // Collection ends on the marker, or early if the session was stopped or
                    // replaced.
                    if (chunk === endMarker || !active || generation != session) break
                    baos.write(chunk)
                    pcmBytes += chunk.size
                    writtenBytesTotal = pcmBytes
                }
                Log.d("VaskVoiceTranslation", "collected pcm=$pcmBytes")
                val pcm = baos.toByteArray()
                // Nothing is played if the session ended during collection or no segment arrived.
                if (active && generation == session && pcm.isNotEmpty()) {
                    val wav = pcmToWavBytes(pcm, 16000)
                    val tmpFile = File(context.cacheDir, "voice_translate_${System.currentTimeMillis()}.wav")
                    tmpFile.writeBytes(wav)
                    VaskLiveLog.append("voice_translate.wav ${pcm.size}")
                    val player = MediaPlayer()
                    player.setDataSource(tmpFile.absolutePath)
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    // Completion clears active, which ends the polling loop below.
                    player.setOnCompletionListener { mp ->
                        runCatching { mp.release() }
                        tmpFile.delete()
                        if (generation == session) active = false
                        sessionQueue.put(endMarker)
                    }
                    player.prepare()
                    startedPlayback = true
                    post { onState(VoiceTranslationState.Playing) }
                    playbackStartedAtMs = System.currentTimeMillis()
                    player.start()
                    Log.d("VaskVoiceTranslation", "mediaplayer started dur=${player.duration}")
                    // Keeps this thread alive until playback completes or stop() clears active, so
                    // cleanup and the final state callback follow playback.
                    while (active && generation == session) { Thread.sleep(200) }
                    runCatching { player.release() }
                    tmpFile.delete()
                }
            } catch (e: Exception) {
                Log.e("VaskVoiceTranslation", "playback error", e)
                VaskLiveLog.append("voice_translate.playback_exception ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
            } finally {
                baos.close()
                // Only the current session clears active, so a stale thread cannot cancel a newer
                // playback.
                if (generation == session) active = false
            }
            // A user stop reports nothing and a newer session only ends this one as Idle; otherwise a
            // stream error takes priority over Idle.
            if (generation != session) {
                post { onState(VoiceTranslationState.Idle) }
            } else if (!stoppedByUser) {
                val err = streamFailed
                post {
                    if (err != null) onError(err) else onState(VoiceTranslationState.Idle)
                }
            }
        }.apply {
            isDaemon = true
            start()
        }

        streamThread = Thread {
            var errorMessage: String? = null
            VaskLiveLog.append("voice_translate.start url=$baseUrl attachment=$attachmentId lang=$targetLanguage")
            try {
                val conn = URL("$baseUrl/ai/voice-translate").openConnection() as HttpURLConnection
                connection = conn
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.doOutput = true
                conn.connectTimeout = 15_000
                // A 10-minute read timeout allows long gaps between streamed segments.
                conn.readTimeout = 600_000
                conn.outputStream.use { os ->
                    os.write(
                        JSONObject()
                            .put("attachmentId", attachmentId)
                            .put("targetLanguage", targetLanguage)
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                    )
                }
                // A non-2xx response reads the error body, falling back to the bare status code.
                if (conn.responseCode !in 200..299) {
                    val err = conn.errorStream?.bufferedReader()?.readText()
                        ?: "HTTP ${conn.responseCode}"
                    errorMessage = "HTTP ${conn.responseCode}: $err"
                    VaskLiveLog.append("voice_translate.http_${conn.responseCode} err=$err")
                    // Leaving the thread here still runs the finally block, so the error is
                    // published and the marker queued.
                    return@Thread
                }
                VaskLiveLog.append("voice_translate.http_ok")
                conn.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (!active || generation != session || line.isBlank()) return@forEach
                        val json = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
                        when (json.optString("type")) {
                            "segment" -> {
                                val audio = runCatching {
                                    Base64.decode(json.optString("audioBase64"), Base64.DEFAULT)
                                }.getOrNull() ?: return@forEach
                                val pcm = wavToPcm(audio) ?: return@forEach
                                receivedPcmBytes += pcm.size
                                totalSeconds = receivedPcmBytes / 32_000
                                // Playing is reported at the first decoded segment, before any
                                // audio actually starts.
                                if (!startedPlayback) {
                                    startedPlayback = true
                                    post { onState(VoiceTranslationState.Playing) }
                                }
                                sessionQueue.put(pcm)
                            }
                            "error" -> {
                                // An error line records its message and reading continues; the
                                // message becomes the session's error.
                                errorMessage = json.optString("message", "Translation failed")
                                return@forEach
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                VaskLiveLog.append("voice_translate.stream_exception ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                Log.e("VaskVoiceTranslation", "stream error", e)
                // A message from the server's error line is kept over the exception text.
                if (errorMessage == null) errorMessage = e.message ?: e.javaClass.simpleName
            } finally {
                // Only the current session publishes its error and clears the shared connection.
                if (generation == session) {
                    connection = null
                    streamFailed = errorMessage
                }
                VaskLiveLog.append("voice_translate.end error=${errorMessage ?: "none"} pcm=$receivedPcmBytes")
                Log.d("VaskVoiceTranslation", "stream ended, error=$errorMessage")
                // Always queuing the marker means the collector never blocks forever on a failed
                // stream.
                sessionQueue.put(endMarker)
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Safe to call repeatedly and when nothing is playing, since every step tolerates an idle
     * player.
     */
    fun stop() {
        Log.d("VaskVoiceTranslation", "stop() called")
        stoppedByUser = true
        active = false
        onProgress = null
        // Clearing before queuing the marker means the collector's next take() returns the marker
        // at once, discarding unread PCM.
        queue.clear()
        queue.put(endMarker)
        runCatching { audioTrackRef?.stop() }
        // Disconnecting aborts a blocked read in the stream thread, which then ends through its
        // catch and finally blocks.
        runCatching { connection?.disconnect() }
        connection = null
    }

    fun release() = stop()

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Builds a 44-byte PCM header (format 1, mono, 16-bit, block align 2, byte rate sampleRate*2)
     * before the data. For 64000 PCM bytes the RIFF size is 64036 and the file is 64044 bytes.
     */
    private fun pcmToWavBytes(pcm: ByteArray, sampleRate: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        val dataLen = pcm.size
        baos.write("RIFF".toByteArray())
        baos.writeInt32(dataLen + 36)
        baos.write("WAVE".toByteArray())
        baos.write("fmt ".toByteArray())
        baos.writeInt32(16)
        baos.writeInt16(1)
        baos.writeInt16(1)
        baos.writeInt32(sampleRate)
        baos.writeInt32(sampleRate * 2)
        baos.writeInt16(2)
        baos.writeInt16(16)
        baos.write("data".toByteArray())
        baos.writeInt32(dataLen)
        baos.write(pcm)
        return baos.toByteArray()
    }

    /**
     * Little-endian, as the WAV format requires; only the low 32 bits are written.
     */
    private fun ByteArrayOutputStream.writeInt32(value: Int) {
        write(value and 0xFF)
        write((value shr 8) and 0xFF)
        write((value shr 16) and 0xFF)
        write((value shr 24) and 0xFF)
    }

    private fun ByteArrayOutputStream.writeInt16(value: Int) {
        write(value and 0xFF)
        write((value shr 8) and 0xFF)
    }

    /**
     * Skips the 12-byte RIFF/WAVE preamble and walks chunks of 8-byte header plus declared size
     * until "data". With a 16-byte fmt chunk at offset 12, the data chunk starts at 36 and its
     * payload at 44. Returns null if there is no data chunk or it is empty.
     */
    private fun wavToPcm(wav: ByteArray): ByteArray? {
        var offset = 12
        while (offset + 8 <= wav.size) {
            val chunkId = String(wav, offset, 4, Charsets.US_ASCII)
            val chunkSize = (wav[offset + 4].toInt() and 0xFF) or
                ((wav[offset + 5].toInt() and 0xFF) shl 8) or
                ((wav[offset + 6].toInt() and 0xFF) shl 16) or
                ((wav[offset + 7].toInt() and 0xFF) shl 24)
            if (chunkId == "data") {
                // Clamps a declared size beyond the buffer, so truncated segments still yield the
                // bytes present.
                val available = minOf(chunkSize, wav.size - offset - 8)
                return if (available > 0) wav.copyOfRange(offset + 8, offset + 8 + available) else null
            }
            offset += 8 + chunkSize
        }
        return null
    }

}
