/*
 * Maps an index to the key function's result for the item at that index in items.
 */
package com.lorranex.android.media

/** [Function1] поиска ключа элемента. */
class VaskMusicLibraryScreenVaskPlaySectionInvokeLambdaLambdaInlinedItemsDefaultClosure2x1x1x3x4x3x2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
