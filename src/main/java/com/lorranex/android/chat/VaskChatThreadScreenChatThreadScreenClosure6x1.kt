/*
 * Polls an active recording. Every 250 ms it advances the recorder and passes three values to the
 * store: its last amplitude bucket, its update count, and whether any waveform buckets exist.
 */
package com.lorranex.android.chat

import com.lorranex.android.call.VaskAudioRecorder
import com.lorranex.android.data.VaskLocalDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class VaskChatThreadScreenChatThreadScreenClosure6x1(
    private val recorder: VaskAudioRecorder,
    private val store: VaskLocalDataStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is checked before the delay, so one more tick and store update can still run
        // after recording stops.
        while (recorder.isRecording) {
            delay(250L)
            recorder.tick()
            store.recordVoiceRecorderAmplitude(
                recorder.lastAmplitudeBucket,
                recorder.amplitudeUpdatesCount,
                recorder.waveformBuckets.isNotEmpty(),
            )
        }
    }
}
