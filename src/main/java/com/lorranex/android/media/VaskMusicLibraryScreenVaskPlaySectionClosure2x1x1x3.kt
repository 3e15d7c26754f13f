/*
 * Shows one home section as a horizontally scrolling row of poster cards, one per track in the
 * section. An instance serves as the content of a lazy list item. Every card receives the same art
 * cache, address, token and context, plus a click handler built from the play callback, the
 * section and that card's track.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.network.YandexTrack

internal class VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x3(
    private val section: YandexMusicRepository.YandexHomeSection,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onPlay: (List<YandexTrack>, String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(item: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cards are keyed by track path, so Compose keeps each card's state when the list
            // changes; two tracks with the same path in one section would break the lazy row's
            // unique-key rule.
            items(section.tracks, key = { it.path }) { track ->
                HomePosterCard(
                    track = track,
                    mix = section.mix,
                    artCache = artCache,
                    baseUrl = baseUrl,
                    token = token,
                    context = context,
                    onClick = remember(onPlay, section, track) {
                        // The handler is created once and reused across recompositions, and is
                        // rebuilt only when the callback, section or track changes.
                        VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x3x1x1x2x1x1(onPlay, section, track)
                    },
                )
            }
        }
    }
}
