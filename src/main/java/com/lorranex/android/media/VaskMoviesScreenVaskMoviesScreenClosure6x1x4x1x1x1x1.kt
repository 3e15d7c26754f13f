package com.lorranex.android.media

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskYandexDiskFile

internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x1x1(
    private val file: VaskYandexDiskFile,
    private val briefPath: MutableState<String?>,
    private val folderStack: MutableState<List<VaskYandexDiskFile>>,
    private val selected: MutableState<VaskYandexDiskFile?>,
) : () -> Unit {
    // Folders open at once; a file shows its brief on the first tap and opens on the second.
    override fun invoke() {
        // A folder clears any pending brief and the folder stack, so it opens as a new root.
        if (file.isDirectory) {
            briefPath.value = null
            folderStack.value = emptyList()
            selected.value = file
        } else if (briefPath.value == file.path) {
            briefPath.value = null
            selected.value = file
        } else {
            briefPath.value = file.path
        }
    }
}
