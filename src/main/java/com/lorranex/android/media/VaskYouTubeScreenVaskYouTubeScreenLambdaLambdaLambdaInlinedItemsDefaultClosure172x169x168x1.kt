/*
 * Default item function that ignores its argument and returns null.
 */
package com.lorranex.android.media

object VaskYouTubeScreenVaskYouTubeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure172x169x168x1 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
