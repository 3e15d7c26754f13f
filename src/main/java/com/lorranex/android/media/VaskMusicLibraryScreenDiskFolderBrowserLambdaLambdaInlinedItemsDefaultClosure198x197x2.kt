package com.lorranex.android.media

// Maps a list index to the key of the item at that index.
class VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x2<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within items; a list changed under the caller throws here.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
