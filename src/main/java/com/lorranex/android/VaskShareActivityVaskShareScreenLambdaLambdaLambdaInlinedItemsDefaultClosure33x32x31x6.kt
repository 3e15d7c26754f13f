/*
 * Maps a list index to the key function's result for the item at that index, unboxing a numeric
 * index first.
 */
package com.lorranex.android

import kotlin.jvm.functions.Function1

class VaskShareActivityVaskShareScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
