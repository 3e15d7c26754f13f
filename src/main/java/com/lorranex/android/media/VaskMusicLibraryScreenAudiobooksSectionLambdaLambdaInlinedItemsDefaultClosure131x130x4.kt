/*
 * Renders one lazy-list row. It takes the track at the given position in items, builds or reuses a
 * click handler that passes the whole rootFiles list and that track's path to onPlay, and hands
 * the handler to TrackRow. Change flags for the scope and the index decide whether the row can be
 * skipped. The two replace groups must stay paired around the body, and trace events bracket it
 * only while tracing runs.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.network.YandexTrack

/**
 * Item content for a root file: a track row that plays the root files starting at that track.
 */
class VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x4(
    private val items: List<YandexTrack>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
    private val rootFiles: List<YandexTrack>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, index: Int, composer: Composer, p4: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // The two checks below fill in the scope bits (4 changed, 2 unchanged) and the index bits
        // (32 changed, 16 unchanged), but only when the caller left them unset.
        var dirty = p4
        if (p4 and 6 == 0) {
            dirty = (if (composer.changed(p1)) 4 else 2) or p4
        }
        if (p4 and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The row is skipped only when the masked flags show an unchanged scope and index and the
        // composer is skipping; any other mix renders it.
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val track = items[index]
            composer.startReplaceGroup(-1263272861)
            composer.startReplaceGroup(1621819138)
            // rootFiles is compared by identity, while onPlay and track are compared by equality.
            val changed = composer.changed(onPlay) or composer.changedInstance(rootFiles) or
                composer.changed(track)
            var onClick = composer.rememberedValue()
            // On the first composition nothing is stored yet, so the handler is always built;
            // later passes reuse it unless an input changed. For example, tapping row 2 plays
            // rootFiles starting at items[2].path.
            if (changed || onClick === Composer.Empty) {
                onClick = { onPlay(rootFiles, track.path) }
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = onClick as () -> Unit
            composer.endReplaceGroup()
            TrackRow(
                track,
                artCache,
                baseUrl,
                token,
                context,
                onClickAction,
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
