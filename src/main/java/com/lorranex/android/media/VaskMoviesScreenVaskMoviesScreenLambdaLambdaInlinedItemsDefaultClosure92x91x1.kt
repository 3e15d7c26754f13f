/*
 * A default key function that ignores its item and returns null.
 */
package com.lorranex.android.media

object VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
