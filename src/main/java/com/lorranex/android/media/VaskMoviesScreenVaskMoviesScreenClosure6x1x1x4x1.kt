/*
 * Turns a chosen file into a download request by calling vaskMoviesScreenDownload with the
 * captured state holders, repository, handler, directory and context, then the file.
 */
package com.lorranex.android.media

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import java.io.File

/**
 * downloading, downloadProgress and errorText are shared MutableState holders, so whatever the
 * callee stores in them is visible to other code holding the same objects.
 */
internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x1x4x1(private val downloading: MutableState<VaskYandexDiskFile?>, private val downloadProgress: MutableState<Float>, private val repository: VaskYandexDiskRepository, private val mainHandler: Handler, private val diskKey: MutableState<String>, private val moviesDir: File, private val context: Context, private val errorText: MutableState<String?>) : Function1<VaskYandexDiskFile, Unit> {
    public override operator fun invoke(file: VaskYandexDiskFile) {
        vaskMoviesScreenDownload(downloading, downloadProgress, repository, mainHandler, diskKey, moviesDir, context, errorText, file);
    }
}
