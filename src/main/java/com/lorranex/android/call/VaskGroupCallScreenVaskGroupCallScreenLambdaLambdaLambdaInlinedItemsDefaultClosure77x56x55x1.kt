package com.lorranex.android.call

// Content type of a remote participant tile: all tiles share one (null).
internal object VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
