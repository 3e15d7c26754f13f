package com.lorranex.android.call

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorranex.android.diagnostics.AndroidCallAudioSnapshot
import java.util.concurrent.atomic.AtomicLong

/**
 * Call audio carried as raw PCM over the realtime socket instead of WebRTC: 16 kHz mono
 * pcm16le, the format of the call.audio.chunk events. start() captures the microphone in
 * 20 ms frames and hands them to onAudioChunk; playRemotePcm16 plays the peer's frames. While
 * translated playback runs (the in-call translator), the peer's raw frames are not played and
 * the microphone frames go out only while push-to-translate is held (setPushActive).
 */
class VaskForegroundCallAudioService(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile private var boundCallId: String? = null
    @Volatile private var captureStarted = false
    @Volatile private var playbackStarted = false
    @Volatile private var lastAudioError: String? = null
    @Volatile private var muted = false
    @Volatile private var pushActive = false
    @Volatile private var captureRunning = false
    private val outgoingFrames = AtomicLong(0L)
    private val incomingFrames = AtomicLong(0L)
    private var recorder: AudioRecord? = null
    private var captureThread: Thread? = null
    private var playbackTrack: AudioTrack? = null
    private var translatedTrack: AudioTrack? = null
    private val translatedFrames = AtomicLong(0L)

    @Volatile
    var isTranslatedPlaybackActive: Boolean = false
        private set

    val translatedFramesCount: Long
        get() = translatedFrames.get()

    /**
     * Starts microphone capture for the call. Any earlier session is stopped first. Fails when
     * RECORD_AUDIO is not granted or the recorder cannot be initialised.
     */
    @Synchronized
    fun start(
        callId: String,
        muted: Boolean,
        speakerEnabled: Boolean,
        onAudioChunk: (callId: String, sequence: Long, data: ByteArray) -> Unit,
    ): Result<Unit> {
        stop()
        return runCatching {
            if (ContextCompat.checkSelfPermission(appContext, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                throw IllegalStateException("ANDROID_PCM_RECORD_AUDIO_PERMISSION_NOT_GRANTED")
            }
            outgoingFrames.set(0L)
            incomingFrames.set(0L)
            lastAudioError = null
            this.muted = muted
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            setSpeakerEnabled(speakerEnabled)
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, FRAME_BYTES * 4),
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("ANDROID_PCM_AUDIO_RECORD_NOT_INITIALIZED")
            }
            record.startRecording()
            recorder = record
            boundCallId = callId
            captureRunning = true
            captureStarted = true
            captureThread = Thread({ captureLoop(record, callId, onAudioChunk) }, "vask-pcm-capture").apply {
                isDaemon = true
                start()
            }
        }.onFailure { error ->
            lastAudioError = error.message ?: error.javaClass.simpleName
            stop()
        }
    }

    private fun captureLoop(
        record: AudioRecord,
        callId: String,
        onAudioChunk: (String, Long, ByteArray) -> Unit,
    ) {
        var sequence = 0L
        val buffer = ByteArray(FRAME_BYTES)
        while (captureRunning) {
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                lastAudioError = "ANDROID_PCM_AUDIO_READ_FAILED:$read"
                break
            }
            if (read == 0 || muted) continue
            // During translation only the held push-to-translate utterance is sent.
            if (isTranslatedPlaybackActive && !pushActive) continue
            outgoingFrames.incrementAndGet()
            runCatching { onAudioChunk(callId, sequence++, buffer.copyOf(read)) }
                .onFailure { lastAudioError = it.message ?: it.javaClass.simpleName }
        }
    }

    /** Stops capture and the peer's PCM playback; translated playback has its own stop. */
    @Synchronized
    fun stop() {
        captureRunning = false
        val thread = captureThread
        captureThread = null
        recorder?.let { record ->
            runCatching { record.stop() }
            runCatching { record.release() }
        }
        recorder = null
        if (thread != null && thread !== Thread.currentThread()) runCatching { thread.join(200L) }
        playbackTrack?.let { track ->
            runCatching { track.stop() }
            runCatching { track.release() }
        }
        playbackTrack = null
        boundCallId = null
        captureStarted = false
        playbackStarted = false
    }

    /** Plays one frame of the peer's PCM; ignored when no session runs or translation plays. */
    @Synchronized
    fun playRemotePcm16(bytes: ByteArray) {
        if (boundCallId == null || isTranslatedPlaybackActive || bytes.isEmpty()) return
        val track = playbackTrack ?: runCatching { createPlaybackTrack() }
            .onFailure { lastAudioError = "ANDROID_PCM_AUDIO_TRACK_FAILED:${it.message ?: it.javaClass.simpleName}" }
            .getOrNull()
            ?.also {
                playbackTrack = it
                playbackStarted = true
            } ?: return
        track.write(bytes, 0, bytes.size, AudioTrack.WRITE_NON_BLOCKING)
        incomingFrames.incrementAndGet()
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /** A connected Bluetooth, wired or USB output always wins over the speaker flag. */
    fun setSpeakerEnabled(enabled: Boolean) {
        runCatching { audioManager.isSpeakerphoneOn = if (hasExternalAudioOutput()) false else enabled }
            .onFailure { lastAudioError = "ANDROID_PCM_SPEAKER_ROUTE_FAILED" }
    }

    /** "bluetooth", "wired", "speaker" or "earpiece": where call audio is heard right now. */
    fun audioRouteKind(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.let { device -> return routeKindOf(device.type) }
        }
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        outputs.map { routeKindOf(it.type) }.let { kinds ->
            if ("bluetooth" in kinds) return "bluetooth"
            if ("wired" in kinds) return "wired"
        }
        return if (audioManager.isSpeakerphoneOn) "speaker" else "earpiece"
    }

    fun snapshot(): AndroidCallAudioSnapshot = AndroidCallAudioSnapshot(
        boundCallId = boundCallId,
        captureStarted = captureStarted,
        playbackStarted = playbackStarted,
        outgoingFramesCount = outgoingFrames.get(),
        incomingFramesCount = incomingFrames.get(),
        lastAudioError = lastAudioError,
    )

    /** Gates the microphone frames while translated playback runs. */
    fun setPushActive(active: Boolean) {
        pushActive = active
    }

    /** Starts the stream that plays the translator's audio; a second start is a no-op. */
    @Synchronized
    fun startTranslatedPlayback(useSpeaker: Boolean) {
        if (isTranslatedPlaybackActive) return
        runCatching {
            setSpeakerEnabled(useSpeaker)
            translatedTrack = createPlaybackTrack()
            translatedFrames.set(0L)
            isTranslatedPlaybackActive = true
        }.onFailure { error ->
            lastAudioError = "ANDROID_TRANSLATED_PLAYBACK_FAILED:${error.message ?: error.javaClass.simpleName}"
            Log.w(TAG, "startTranslatedPlayback failed: ${error.message}")
        }
    }

    @Synchronized
    fun stopTranslatedPlayback() {
        isTranslatedPlaybackActive = false
        translatedTrack?.let { track ->
            runCatching { track.stop() }
            runCatching { track.release() }
        }
        translatedTrack = null
    }

    /** Plays one translated frame; frames arriving while playback is off are dropped. */
    @Synchronized
    fun playTranslatedPcm16(data: ByteArray) {
        val track = translatedTrack ?: return
        if (!isTranslatedPlaybackActive || data.isEmpty()) return
        track.write(data, 0, data.size, AudioTrack.WRITE_NON_BLOCKING)
        translatedFrames.incrementAndGet()
    }

    private fun createPlaybackTrack(): AudioTrack {
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minBuffer, FRAME_BYTES * 8))
            .build()
        track.play()
        return track
    }

    private fun hasExternalAudioOutput(): Boolean =
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            routeKindOf(it.type) == "bluetooth" || routeKindOf(it.type) == "wired"
        }

    private fun routeKindOf(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        else -> "earpiece"
    }

    private companion object {
        const val TAG = "VaskCallAudio"
        const val SAMPLE_RATE = 16_000
        // 20 ms of 16 kHz mono 16-bit audio.
        const val FRAME_BYTES = SAMPLE_RATE / 50 * 2
    }
}
