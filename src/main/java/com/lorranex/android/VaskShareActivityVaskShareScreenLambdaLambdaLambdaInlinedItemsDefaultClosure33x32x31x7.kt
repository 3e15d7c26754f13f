/*
 * Maps a list index to the content-type function's result for the item at that index, so a
 * non-numeric index fails the cast.
 */
package com.lorranex.android

import kotlin.jvm.functions.Function1

class VaskShareActivityVaskShareScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
