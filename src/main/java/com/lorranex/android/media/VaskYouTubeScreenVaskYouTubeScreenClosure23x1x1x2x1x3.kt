/*
 * Shows an icon button as a lazy list item that clears the search history, both in the shared
 * history state and in the given preferences.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x2x1x3(
    private val prefs: SharedPreferences?,
    private val history: MutableState<List<String>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Empties the state first so the list recomposes, then writes an empty list through
     * saveYoutubeHistory; prefs must be non-null by this point.
     */
    private fun clearHistory() {
        history.value = emptyList()
        saveYoutubeHistory(prefs!!, emptyList())
    }

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Keyed only on prefs, so the same click lambda is reused across recompositions until
        // prefs changes.
        val action: () -> Unit = remember(prefs) {
            { clearHistory() }
        }
        IconButton(
            onClick = action,
            content = youtubeClearHistoryIcon,
        )
    }
}
