/*
 * Builds the detail view for one list item, `current`, by preparing callbacks, reading shared
 * state and passing everything to MovieDetailBlock. Each callback is wrapped in remember, so it
 * keeps its identity between recompositions and is rebuilt only when its listed keys change.
 * Opening a subfolder pushes `current` onto folderStack before switching `selected`. Deleting the
 * local copy removes the file, then reassigns `files` with a copy of its list.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import com.lorranex.android.data.YandexMovieCard
import java.io.File

/**
 * The state holders are passed in rather than created here, so any write made through them is seen
 * by anything else holding the same instance.
 */
internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x1(
    private val current: VaskYandexDiskFile,
    private val moviesDir: File,
    private val context: Context,
    private val store: VaskLocalDataStore,
    private val mainHandler: Handler,
    private val movieMeta: SnapshotStateMap<String, Pair<Long, Bitmap?>>,
    private val repository: VaskYandexDiskRepository,
    private val posterCache: SnapshotStateMap<String, Bitmap?>,
    private val backendBase: String,
    private val backendToken: String,
    private val folderStack: MutableState<List<VaskYandexDiskFile>>,
    private val selected: MutableState<VaskYandexDiskFile?>,
    private val loadingPlay: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val diskKey: MutableState<String>,
    private val downloading: MutableState<VaskYandexDiskFile?>,
    private val downloadProgress: MutableState<Float>,
    private val files: MutableState<List<VaskYandexDiskFile>?>,
    private val folderFiles: MutableState<List<VaskYandexDiskFile>?>,
    private val folderError: MutableState<String?>,
    private val serverCards: MutableState<Map<String, YandexMovieCard>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no keys, this lambda is made once per composition of the item and keeps using the
        // folderStack and selected fields.
        val onClose = remember {
            { closeDetail(folderStack, selected) }
        }
        // Only these four values trigger a rebuild; the other arguments stay as they were when the
        // instance was last built.
        val onPlay = remember(moviesDir, context, store, mainHandler) {
            VaskMoviesScreenVaskMoviesScreenClosure6x1x1x2x1(
                moviesDir,
                context,
                loadingPlay,
                errorText,
                store,
                mainHandler,
                repository,
                diskKey,
            )
        }
        val onSelectFolder = remember(current) {
            { dir: VaskYandexDiskFile ->
                onFolderSelected(
                    current,
                    folderStack,
                    selected,
                    dir,
                )
            }
        }
        val onDownload = remember(moviesDir, mainHandler, context) {
            VaskMoviesScreenVaskMoviesScreenClosure6x1x1x4x1(
                downloading,
                downloadProgress,
                repository,
                mainHandler,
                diskKey,
                moviesDir,
                context,
                errorText,
            )
        }
        val onDeleteLocal = remember(moviesDir, current) {
            {
                deleteLocalAndRefresh(
                    current,
                    moviesDir,
                    files,
                )
            }
        }
        val localCopy = localFile(moviesDir, current)
        // Reading `.value` here subscribes this item, so changes to these states recompose it. The
        // == check is true only when the item being downloaded equals this one, and a null value
        // gives false.
        val isDownloading = downloading.value == current
        val isLoadingPlay = loadingPlay.value
        val progress = downloadProgress.value
        // Null when movieMeta has no entry for this path or the entry holds no bitmap; the Long
        // half of the pair is not used here.
        val thumb = movieMeta[current.path]?.second
        // A null files list is passed as empty, so seriesGroup never receives null.
        val series = seriesGroup(current, files.value ?: emptyList())
        val currentFolderFiles = folderFiles.value
        val currentFolderError = folderError.value
        val localFileOf = remember(moviesDir) {
            VaskMoviesScreenVaskMoviesScreenClosure6x1x1x6x1(moviesDir)
        }
        MovieDetailBlock(
            current,
            onClose,
            onPlay,
            onSelectFolder,
            onDownload,
            onDeleteLocal,
            localCopy,
            isDownloading,
            isLoadingPlay,
            progress,
            thumb,
            series,
            currentFolderFiles,
            currentFolderError,
            localFileOf,
            repository,
            serverCards.value,
            posterCache,
            backendBase,
            backendToken,
        )
    }

    /**
     * Example: with stack [A], current B and tapped dir C, the result is stack [A, B] and selected
     * C. The push comes first, so the item being left is already on the stack when the folder
     * shows.
     */
    private fun onFolderSelected(
        current: VaskYandexDiskFile,
        folderStack: MutableState<List<VaskYandexDiskFile>>,
        selected: MutableState<VaskYandexDiskFile?>,
        dir: VaskYandexDiskFile,
    ) {
        folderStack.value = folderStack.value + current
        selected.value = dir
    }

    private fun deleteLocalAndRefresh(
        current: VaskYandexDiskFile,
        moviesDir: File,
        files: MutableState<List<VaskYandexDiskFile>?>,
    ) {
        // The Boolean from delete() is ignored, so the list is reassigned even when no file
        // existed or deletion failed.
        localFile(
            moviesDir,
            current,
        ).delete()
        // A fresh list copy makes observers recompose and re-check local files
        files.value = files.value?.toList()
    }
}
