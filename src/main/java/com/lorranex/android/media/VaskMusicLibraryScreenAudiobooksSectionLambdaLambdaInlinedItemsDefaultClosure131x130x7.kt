package com.lorranex.android.media

/**
 * Maps an item index to the content type of the audiobook at that position.
 */
class VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x7(private val contentType: Function1<AudioBook, Any?>, private val items: List<AudioBook>) :
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // The index must be below the size of items, otherwise the lookup throws.
        return contentType(items[p1])
    }
}
