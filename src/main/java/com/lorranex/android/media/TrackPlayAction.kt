/*
 * Binds a play callback to one track, so invoking it plays that track's path.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

/** Самостоятельный [Function0] запуска воспроизведения. */
internal class TrackPlayAction(
    private val onPlay: (String) -> Unit,
    private val track: YandexTrack
) : () -> Unit {
    override fun invoke() = onPlay(track.path)
}
