/*
 * Wraps a fixed set of screen values as a callable that takes a Composer and an Int, so they can
 * be handed on as one function object. Each call passes every captured value, in constructor
 * order, to vaskMoviesScreenRow, then appends the Composer and Int it received.
 */
package com.lorranex.android.media

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import java.io.File

class VaskMoviesScreenLambda21(private val file: VaskYandexDiskFile, private val onDismiss: () -> Unit, private val onPlay: (VaskYandexDiskFile) -> Unit, private val onDownload: (VaskYandexDiskFile) -> Unit, private val onLocalFile: (VaskYandexDiskFile) -> File, private val onDone: () -> Unit, private val moviesDir: File, private val isLoading: Boolean, private val isDownloading: Boolean, private val downloadProgress: Float, private val thumbnail: Bitmap?, private val items: List<*>, private val folders: List<*>, private val diskKey: String, private val onSelect: (VaskYandexDiskFile) -> Unit, private val repository: VaskYandexDiskRepository, private val progressMap: Map<*, *>, private val localFiles: Map<*, *>, private val errorText: String?, private val title: String, private val changed: Int, private val changed1: Int) : Function2<Composer?, Int, Unit> {
    public override operator fun invoke(composer: Composer?, i: Int) {
        // Only composer and i vary between calls. changed and changed1 stay as they were captured
        // at construction, so passing different values needs a new instance.
        vaskMoviesScreenRow(file, onDismiss, onPlay, onDownload, onLocalFile, onDone, moviesDir, isLoading, isDownloading, downloadProgress, thumbnail, items, folders, diskKey, onSelect, repository, progressMap, localFiles, errorText, title, changed, changed1, composer, i);
    }
}
