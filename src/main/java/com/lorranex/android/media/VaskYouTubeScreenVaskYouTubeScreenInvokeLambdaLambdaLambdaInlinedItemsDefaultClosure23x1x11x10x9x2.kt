/*
 * Turns a per-item key function into an index lookup: fetches items[index], then applies key.
 */
package com.lorranex.android.media

class VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x2(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
