package com.lorranex.android.media

import com.lorranex.android.data.VaskPlaylist

/** Maps a lazy-list index to the key of the playlist at that index. */
private class ItemKeyLookup(
    private val key: (VaskPlaylist) -> String,
    private val items: List<VaskPlaylist>,
) : Function1<Int, String> {
    /**
     * An index outside items throws, so items must match the list the lazy column was given.
     */
    override fun invoke(index: Int): String = key(items[index])
}
