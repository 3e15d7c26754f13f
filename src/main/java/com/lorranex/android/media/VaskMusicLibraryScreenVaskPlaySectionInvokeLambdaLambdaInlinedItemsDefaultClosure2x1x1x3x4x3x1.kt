/*
 * Item-to-value function that ignores its argument and always returns null.
 */
package com.lorranex.android.media

/**
 *  [Function1], всегда возвращающий null.
 */
object VaskMusicLibraryScreenVaskPlaySectionInvokeLambdaLambdaInlinedItemsDefaultClosure2x1x1x3x4x3x1 : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
