package com.lorranex.android.media

// Content type selector that gives every item the same (null) content type.
object VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x5 : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override operator fun invoke(
        item: Any?
    ): Nothing? = null
}
