/*
 * Item-to-value function that ignores its argument and always returns null.
 */
package com.lorranex.android.media

/**
 *  [Function1], всегда возвращающий null.
 */
object VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x1 : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
