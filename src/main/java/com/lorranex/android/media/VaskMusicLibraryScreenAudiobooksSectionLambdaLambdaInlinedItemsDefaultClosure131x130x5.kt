package com.lorranex.android.media

/**
 * Default content type for audiobook items: always null.
 */
object VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x5 : Function1<AudioBook, Void?> {
    /**
     * A null content type places all audiobook rows in one reuse group.
     */
    override fun invoke(p1: AudioBook): Void? {
        return null
    }
}
