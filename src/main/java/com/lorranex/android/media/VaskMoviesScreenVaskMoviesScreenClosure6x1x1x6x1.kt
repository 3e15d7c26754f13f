/*
 * Maps a file to a File using the captured moviesDir by delegating to localFile, returning that
 * result unchanged.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskYandexDiskFile
import java.io.File

internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x1x6x1(private val moviesDir: File) : Function1<VaskYandexDiskFile, File> {
    public override operator fun invoke(file: VaskYandexDiskFile): File {
        return localFile(moviesDir, file);
    }
}
