/*
 * Content-type function that returns null for every playlist.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskPlaylist

private object NullItemKey : Function1<VaskPlaylist, Nothing?> {
    override fun invoke(p1: VaskPlaylist) = null
}
