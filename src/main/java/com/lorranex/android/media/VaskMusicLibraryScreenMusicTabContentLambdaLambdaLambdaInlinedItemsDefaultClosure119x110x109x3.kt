package com.lorranex.android.media

// Maps a list index to the content type of the item at that index.
class VaskMusicLibraryScreenMusicTabContentLambdaLambdaLambdaInlinedItemsDefaultClosure119x110x109x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be valid for items; the result selects which rows share a content type.
     */
    override operator fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
