package com.lorranex.android.media

// Maps a list index to the key of the item at that index.
class VaskMusicLibraryScreenMusicTabContentLambdaLambdaLambdaInlinedItemsDefaultClosure119x110x109x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be valid for items; key decides the identity the list uses across updates.
     */
    override operator fun invoke(
        index: Int
    ): Any? = key(items[index])
}
