/*
 * Turns a per-item content-type function into an index lookup: fetches items[index], then applies
 * contentType.
 */
package com.lorranex.android.media

class VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
