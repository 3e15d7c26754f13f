// Stand-in for the device's audio output (a device, not rebuilt): Robolectric's AudioTrack takes every
// byte at once and reports it played, so a player under it reaches the end of any track as soon as it
// has read the file, however long the track. This AudioTrack plays at its sample rate, as a speaker
// does: its playback head follows the time spent playing and never passes what was written. Named in
// src/test/resources/robolectric.properties.
package stubs.platform

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowRealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedNanos = 0L
    private var sinceNanos = 0L

    @Implementation
    override fun play() {
        super.play()
        sinceNanos = System.nanoTime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedNanos += now - sinceNanos
        sinceNanos = now
        // Frames played are the playing nanoseconds times the sample rate over 1e9, capped by the
        // frames written: 0.5 s at 44100 Hz allows at most 22050.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedNanos * track.sampleRate / 1_000_000_000L).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedNanos = 0L
    }
}
