package com.lorranex.android.media

/** [Function1] получения типа содержимого элемента по индексу. */
class VaskMusicLibraryScreenTrackListLambdaLambdaInlinedItemsDefaultClosure153x152x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The content-type function gets the element at index. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
