/*
 * Fixes moviesDir so that callers can map a VaskYandexDiskFile to its File through localFile with
 * the item alone.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskYandexDiskFile
import java.io.File

internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x3x1(
    private val moviesDir: File,
) : (VaskYandexDiskFile) -> File {
    override fun invoke(file: VaskYandexDiskFile): File {
        return localFile(moviesDir, file)
    }
}
