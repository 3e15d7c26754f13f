/*
 * Lays out one row of collection cards as a single lazy list item, with 16dp side padding and 12dp
 * gaps between cards. Tapping a card calls onOpenCollection with that card's collection.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorranex.android.network.YandexMusicRepository.YandexHomeCollection

/**
 *  Ряд карточек коллекций в `item { ... }`.
 */
internal class VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x2x1(
    private val row: List<YandexHomeCollection>,
    private val artCache: SnapshotStateMap<String, Bitmap?>,
    private val baseUrl: String,
    private val token: String,
    private val context: Context,
    private val onOpenCollection: (YandexHomeCollection) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // The cards must be placed inside this Row, because Modifier.weight is only available in
        // its scope.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card gets weight 1, so the cards share the padded width equally; an empty row
            // draws nothing.
            row.forEach { collection ->
                MixCollectionCard(
                    collection = collection,
                    artCache = artCache,
                    baseUrl = baseUrl,
                    token = token,
                    context = context,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenCollection(collection) }
                )
            }
            // Without this, a lone card would fill the whole width. With a weight-1 spacer beside
            // it, the card takes half, the same as each card in a two-card row.
            if (row.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
