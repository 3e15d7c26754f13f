package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

/**
 * Maps an item index to the content type of the track at that position.
 */
class VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x3(
    private val contentType: Function1<YandexTrack, Any?>,
    private val items: List<YandexTrack>
) : Function1<Int, Any?> {
    /**
     * The index comes from the lazy list and must be below the size of items.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
