package com.lorranex.android.media

/**
 * Opens the given audiobook by its name.
 */
internal class VaskMusicLibraryScreenAudiobooksSectionClosure2x1x4x1x1(
    private val onOpenBook: (String) -> Unit,
    private val book: AudioBook
) : Function0<Unit> {
    /**
     * The book is identified by its name, so two books with the same name open the same target.
     */
    override fun invoke() {
        onOpenBook(book.name)
    }
}
