/*
 * Maps a list index to a content type by passing the item at that index to contentType, whose
 * result may be null.
 */
package com.lorranex.android.chat

class GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
