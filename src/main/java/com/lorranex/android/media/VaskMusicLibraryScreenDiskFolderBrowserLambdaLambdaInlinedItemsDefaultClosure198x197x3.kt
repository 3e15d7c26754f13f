package com.lorranex.android.media

// Maps a list index to the content type of the item at that index.
class VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: items[index] throws if out of range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
