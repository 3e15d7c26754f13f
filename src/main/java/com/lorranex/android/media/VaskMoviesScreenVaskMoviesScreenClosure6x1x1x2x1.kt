/*
 * Turns a chosen file into a play request. Invoking it with a VaskYandexDiskFile calls
 * vaskMoviesScreenPlay with the captured directory, context, store, handler, repository and state
 * holders, followed by that file.
 */
package com.lorranex.android.media

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import java.io.File

/**
 * diskKey is captured as a MutableState rather than a String, so the callee can read its value at
 * call time instead of one fixed at construction.
 */
internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x1x2x1(private val moviesDir: File, private val context: Context, private val loadingPlay: MutableState<Boolean>, private val errorText: MutableState<String?>, private val store: VaskLocalDataStore, private val mainHandler: Handler, private val repository: VaskYandexDiskRepository, private val diskKey: MutableState<String>) : Function1<VaskYandexDiskFile, Unit> {
    public override operator fun invoke(file: VaskYandexDiskFile) {
        vaskMoviesScreenPlay(moviesDir, context, loadingPlay, errorText, store, mainHandler, repository, diskKey, file);
    }
}
