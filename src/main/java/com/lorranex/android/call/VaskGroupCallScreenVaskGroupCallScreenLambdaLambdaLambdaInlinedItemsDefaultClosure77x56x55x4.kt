package com.lorranex.android.call

// Maps a grid index to the content type of the item at that position.
class VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { index ->
    contentType(items[index])
}
