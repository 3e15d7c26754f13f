/*
 * Returns null for every item, whatever value it is given.
 */
package com.lorranex.android.chat

object GroupDetailScreenGroupDetailScreenLambdaLambdaLambdaInlinedItemsDefaultClosure92x91x90x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
