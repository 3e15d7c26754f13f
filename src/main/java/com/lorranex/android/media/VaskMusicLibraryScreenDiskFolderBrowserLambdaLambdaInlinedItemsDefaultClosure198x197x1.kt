package com.lorranex.android.media

// Default content type for list items: none.
object VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x1 : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
