/*
 * Click handler for a music section: Playlists calls navigateToPlaylists, which does nothing when
 * it is null, and every other section goes to onSection.
 */
package com.lorranex.android.media

internal class VaskMusicLibraryScreenMusicTabContentClosure2x1x1x1x1x1(
    private val item: MusicSection,
    private val navigateToPlaylists: (() -> Unit)?,
    private val onSection: (MusicSection) -> Unit
) : () -> Unit {
    override operator fun invoke() {
        if (item == MusicSection.Playlists) navigateToPlaylists?.invoke() else onSection(item)
    }
}
