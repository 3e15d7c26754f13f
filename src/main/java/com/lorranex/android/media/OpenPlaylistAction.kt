/*
 * Adapts a playlist into a no-argument callback that navigates to that playlist's id when invoked.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskPlaylist

internal class OpenPlaylistAction(
    private val navigateToPlaylist: (String) -> Unit,
    private val playlist: VaskPlaylist
) : () -> Unit {
    override fun invoke() {
        this.navigateToPlaylist(this.playlist.id)
    }
}
