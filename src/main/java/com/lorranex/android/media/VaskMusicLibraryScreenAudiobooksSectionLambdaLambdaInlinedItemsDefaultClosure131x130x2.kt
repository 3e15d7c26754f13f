package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

/**
 * Maps an item index to the key of the track at that position.
 */
class VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x2(
    private val key: Function1<YandexTrack, Any?>,
    private val items: List<YandexTrack>
) : Function1<Int, Any?> {
    /**
     * The index must be within the bounds of items, otherwise the get call throws.
     */
    override fun invoke(p1: Int): Any? {
        return key(items.get(p1))
    }
}
