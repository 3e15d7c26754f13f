/*
 * Click handler that, when invoked, calls onPlay with the whole captured track list and the chosen
 * track's path.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

internal class VaskMusicLibraryScreenDiskFolderBrowserClosure4x1x5x1x1(
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val tracks: List<YandexTrack>,
    private val track: YandexTrack
) : () -> Unit {
    override fun invoke() = onPlay(tracks, track.path)
}
