/*
 * Turns a list index into that track's content type using the given function, whose result may be
 * null, unlike a key.
 */
package com.lorranex.android.media

import com.lorranex.android.network.VaskYandexTrack

class VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x3(
    private val contentType: (VaskYandexTrack) -> Any?,
    private val items: List<VaskYandexTrack>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
