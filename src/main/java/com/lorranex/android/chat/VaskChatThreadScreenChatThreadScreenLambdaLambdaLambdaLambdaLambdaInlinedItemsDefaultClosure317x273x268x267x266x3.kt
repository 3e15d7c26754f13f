/*
 * Maps a position in items to its element's content type, which may be null.
 */
package com.lorranex.android.chat

class VaskChatThreadScreenChatThreadScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure317x273x268x267x266x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
