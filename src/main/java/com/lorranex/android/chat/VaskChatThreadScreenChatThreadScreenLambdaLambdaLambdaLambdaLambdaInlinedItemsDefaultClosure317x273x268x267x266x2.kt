/*
 * Maps a position in items to the key computed for that element.
 */
package com.lorranex.android.chat

class VaskChatThreadScreenChatThreadScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure317x273x268x267x266x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Indexes outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
