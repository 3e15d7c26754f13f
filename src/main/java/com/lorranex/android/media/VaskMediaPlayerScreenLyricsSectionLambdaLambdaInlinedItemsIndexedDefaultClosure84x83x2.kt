/*
 * Supplies a content type for each lyrics position, and that type is always null.
 */
package com.lorranex.android.media

class VaskMediaPlayerScreenLyricsSectionLambdaLambdaInlinedItemsIndexedDefaultClosure84x83x2(
    private val items: List<VaskMediaPlayerController.VaskLyricsLine>,
) : (Int) -> Any? {
    // Lyrics lines have no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for a position outside items, even though the line is discarded.
        items[index]
        return null
    }
}
