/*
 * Turns a list index into that track's key by applying the key function to the track at that
 * index.
 */
package com.lorranex.android.media

import com.lorranex.android.network.VaskYandexTrack

class VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x2(
    private val key: (VaskYandexTrack) -> Any,
    private val items: List<VaskYandexTrack>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
