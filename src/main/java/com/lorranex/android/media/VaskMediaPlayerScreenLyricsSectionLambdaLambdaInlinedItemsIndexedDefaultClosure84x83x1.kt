/*
 * Adapts a key function that takes an index and a lyrics line into one that takes only the index,
 * looking the line up in items.
 */
package com.lorranex.android.media

class VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x1(
    private val key: (index: Int, item: VaskMediaPlayerController.VaskLyricsLine) -> Any,
    private val items: List<VaskMediaPlayerController.VaskLyricsLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
