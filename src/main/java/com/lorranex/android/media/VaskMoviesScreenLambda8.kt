/*
 * Packages the state for the movies list and, given a LazyListScope, calls vaskMoviesScreenList
 * with all of it. Most fields are MutableState or SnapshotStateMap holders rather than plain
 * values. Changes the list function makes through them are therefore visible to other code sharing
 * the same objects. The plain diskKey and title strings, by contrast, are fixed per instance.
 */
package com.lorranex.android.media

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskYandexDiskRepository
import java.io.File

class VaskMoviesScreenLambda8(private val loadingPlay: MutableState<Any?>, private val moviesDir: File, private val context: Context, private val store: VaskLocalDataStore, private val mainHandler: Handler, private val localFiles: SnapshotStateMap<Any?, Any?>, private val repository: VaskYandexDiskRepository, private val progressMap: SnapshotStateMap<Any?, Any?>, private val diskKey: String, private val title: String, private val errorText: MutableState<Any?>, private val downloading: MutableState<Any?>, private val downloadProgress: MutableState<Any?>, private val selectedFile: MutableState<Any?>, private val showDialog: MutableState<Any?>, private val items: MutableState<Any?>, private val folders: MutableState<Any?>, private val thumbnail: MutableState<Any?>, private val expanded: MutableState<Any?>, private val sortOrder: MutableState<Any?>, private val refreshKey: MutableState<Any?>) : Function1<LazyListScope?, Unit> {
    public override operator fun invoke(lazyListScope: LazyListScope?) {
        // The nullable LazyListScope is passed through unchanged as the last argument, after all
        // twenty-one captured values.
        vaskMoviesScreenList(loadingPlay, moviesDir, context, store, mainHandler, localFiles, repository, progressMap, diskKey, title, errorText, downloading, downloadProgress, selectedFile, showDialog, items, folders, thumbnail, expanded, sortOrder, refreshKey, lazyListScope);
    }
}
