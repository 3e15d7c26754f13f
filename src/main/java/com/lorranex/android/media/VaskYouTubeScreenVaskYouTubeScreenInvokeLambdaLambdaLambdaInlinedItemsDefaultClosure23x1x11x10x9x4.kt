/*
 * Draws one search-history entry as a pill-shaped, clickable row in a lazy list, resolving the
 * index against the captured items list. The row shows the entry on one line. A click runs a
 * handler object built from the entry together with the shared search states (query, loading,
 * hasSearched, errorText, results, history), the store, prefs and the coroutine scope.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeSearchItem
import com.lorranex.android.ui.VaskColors
import kotlinx.coroutines.CoroutineScope

class VaskYouTubeScreenVaskYouTubeScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure23x1x11x10x9x4(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val store: VaskLocalDataStore,
    private val prefs: SharedPreferences?,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val results: MutableState<List<YoutubeSearchItem>>,
    private val history: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a String, or this cast throws ClassCastException.
        val item = items[index] as String
        val rowArrangement = Arrangement.spacedBy(4.dp)
        // Clip comes first so the background and click ripple follow the circle; padding comes
        // last so it sits inside the clickable area.
        val rowModifier = Modifier
            .clip(CircleShape)
            .background(VaskColors.cardBackground)
            .clickable(onClick =
                remember(coroutineScope, store, prefs, item) {
                    VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x2x1x2x1x1(
                        item, coroutineScope, query, loading, hasSearched, errorText, store, prefs, results, history
                    )
                }
            )
            .padding(horizontal = 12.dp, vertical = 7.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = rowArrangement,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long entries are cut to one line ending in an ellipsis, so the pill keeps a single
            // row height.
            Text(
                text = item,
                color = VaskColors.primaryText,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
