package com.lorranex.android.media

import com.lorranex.android.network.VaskYandexTrack

// Default content type: no type for any item.
object VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x1 :
    Function1<VaskYandexTrack, Any?> {
    /**
     * Returning null for every track means the list never groups rows by content type.
     */
    override fun invoke(track: VaskYandexTrack): Any? = null
}
