/*
 * Item function that ignores its argument and always returns null.
 */
package com.lorranex.android.media

object VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x1 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
