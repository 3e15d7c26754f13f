package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

/**
 * Default content type for track items: always null.
 */
object VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x1 : Function1<YandexTrack, Void?> {
    /**
     * A null content type puts every track row in the same reuse group.
     */
    override fun invoke(p1: YandexTrack): Void? {
        return null
    }
}
