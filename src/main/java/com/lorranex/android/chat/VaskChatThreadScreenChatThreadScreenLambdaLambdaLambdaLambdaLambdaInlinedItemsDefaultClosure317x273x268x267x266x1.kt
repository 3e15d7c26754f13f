/*
 * Function object that ignores its argument and always returns null.
 */
package com.lorranex.android.chat

object VaskChatThreadScreenChatThreadScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure317x273x268x267x266x1 :
    (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
