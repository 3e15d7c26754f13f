/*
 * Renders one row of a lazy track list. It reads the track at the given index and marks it as
 * playing when its id matches the shared opening-id state. It then passes trackRow a remembered
 * click handler that calls play with the screen's shared states, token and base URL.
 */
package com.lorranex.android.media

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.VaskYandexTrack
import kotlinx.coroutines.CoroutineScope

class VaskYandexMusicCatalogScreenVaskYandexMusicCatalogScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure34x33x32x31x4(
    private val items: List<VaskYandexTrack>,
    private val coroutineScope: CoroutineScope,
    private val store: VaskLocalDataStore,
    private val context: Context,
    private val openingIdState: MutableState<String?>,
    private val errorTextState: MutableState<String?>,
    private val tracksState: MutableState<List<VaskYandexTrack>>,
    private val token: String,
    private val baseUrl: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val track = this.items[index]
        // Reading the state value here makes the row recompose whenever the opening id changes.
        val playing = this.openingIdState.value == track.id
        // The handler is keyed only on the scope, store, context and track. A new token or base
        // URL with the same keys keeps the earlier handler and the values it captured.
        val onClick = remember(this.coroutineScope, this.store, this.context, track) {
            { play(this.coroutineScope, this.openingIdState, this.errorTextState, this.context, this.tracksState, this.store, this.token, this.baseUrl, track) }
        }
        trackRow(track, playing, onClick)
    }
}
