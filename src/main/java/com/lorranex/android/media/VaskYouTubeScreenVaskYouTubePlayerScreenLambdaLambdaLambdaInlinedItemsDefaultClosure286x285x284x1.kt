/*
 * A function that ignores its argument and always returns null.
 */
package com.lorranex.android.media

object VaskYouTubeScreenVaskYouTubePlayerScreenLambdaLambdaLambdaInlinedItemsDefaultClosure286x285x284x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
