package com.lorranex.android.media

/**
 * Maps an item index to the key of the audiobook at that position.
 */
class VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x6(private val key: Function1<AudioBook, Any?>, private val items: List<AudioBook>) :
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // The index must be a valid position in items.
        return key(items[p1])
    }
}
