/*
 * Binds a play callback to a section and one of its tracks, so invoking it passes the section's
 * whole track list together with that track's path.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository.YandexHomeSection
import com.lorranex.android.network.YandexTrack

/** Самостоятельный [Function0] запуска воспроизведения секции. */
internal class VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x3x1x1x2x1x1(
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val section: YandexHomeSection,
    private val track: YandexTrack
) : () -> Unit {
    override fun invoke() = onPlay(section.tracks, track.path)
}
