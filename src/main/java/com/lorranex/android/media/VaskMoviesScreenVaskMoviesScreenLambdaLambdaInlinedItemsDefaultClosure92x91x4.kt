/*
 * Draws one row of a three-column movie grid inside a lazy list: the row index picks a list of
 * files from items, and each file becomes an equally weighted MovieGridCard. The shared state
 * holders are passed through so every card sees the current selection, metadata, poster cache and
 * server cards. Rows shorter than three are padded with weighted spacers.
 */
package com.lorranex.android.media

import android.graphics.Bitmap
import android.os.Handler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import com.lorranex.android.data.YandexMovieCard
import java.io.File

/**
 * Формально: (LazyItemScope, Int, Composer, Int) -> Unit — каждый индекс LazyColumn = одна строка grid.
 * Недостающие до трёх карточки ряда заполняются пустыми Spacer.
 */
internal class VaskMoviesScreenVaskMoviesScreenLambdaLambdaInlinedItemsDefaultClosure92x91x4 @Suppress("LongParameterList") constructor(
    private val items: List<List<VaskYandexDiskFile>>,
    private val movieMeta: SnapshotStateMap<String, Pair<Long, Bitmap?>>,
    private val mainHandler: Handler,
    private val repository: VaskYandexDiskRepository,
    private val moviesDir: File,
    private val posterCache: SnapshotStateMap<String, Bitmap?>,
    private val backendBase: String,
    private val backendToken: String,
    private val briefPath: MutableState<String?>,
    private val folderStack: MutableState<List<VaskYandexDiskFile>>,
    private val selected: MutableState<VaskYandexDiskFile?>,
    private val diskKey: MutableState<String>,
    private val serverCards: MutableState<Map<String, YandexMovieCard>?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        rowIndex: Int,
    ) {
        // Throws if rowIndex is outside items, so the lazy list's item count must equal
        // items.size.
        val rowItems = items[rowIndex]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            rowItems.forEach { file ->
                val onOpen = remember(file) {
                    // Keyed on file, so it is rebuilt only when this slot shows another file; it
                    // gets the MutableState holders themselves, so it sees their later values.
                    VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x1x1(file, briefPath, folderStack, selected)
                }
                // Has no key, so it is built once for this slot and reused with the same movieMeta
                // map.
                val onMetaUpdate = remember {
                    VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x2x1(movieMeta)
                }
                // Rebuilt only when moviesDir changes.
                val onSyncMoviesCards = remember(moviesDir) {
                    VaskMoviesScreenVaskMoviesScreenClosure6x1x4x1x1x3x1(moviesDir)
                }
                // Reading briefPath, diskKey and serverCards through .value here makes the row
                // recompose when any of them changes.
                MovieGridCard(
                    file = file,
                    isSelected = briefPath.value == file.path,
                    onOpen = onOpen,
                    movieMeta = movieMeta,
                    onMetaUpdate = onMetaUpdate,
                    mainHandler = mainHandler,
                    repository = repository,
                    diskKey = diskKey.value,
                    onSyncMoviesCards = onSyncMoviesCards,
                    serverCards = serverCards.value,
                    posterCache = posterCache,
                    backendBase = backendBase,
                    backendToken = backendToken,
                    modifier = Modifier.weight(1f),
                )
            }
            // For a row of 2 files this adds one spacer, so each card still takes a third of the
            // width; with 3 or more files the count is zero or negative and nothing is added.
            repeat(3 - rowItems.size) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
