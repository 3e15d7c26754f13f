/*
 * Turns a per-playlist content-type function into a lookup by list index.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskPlaylist

private class ContentTypeLookup(
    private val contentType: (VaskPlaylist) -> String?,
    private val items: List<VaskPlaylist>,
) : Function1<Int, String?> {
    override fun invoke(index: Int): String? = contentType(items[index])
}
