/*
 * Supplies the content of a search button. It renders YoutubeSearchButton with the current loading
 * flag and wires its click to runSearch, passing the coroutine scope, the stores and the screen
 * state. The closure holds the MutableState objects rather than their values, so each click sees
 * the query and history as they are at that moment.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeSearchItem
import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x1x3(
    private val scope: CoroutineScope,
    private val store: VaskLocalDataStore,
    private val prefs: SharedPreferences,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val results: MutableState<List<YoutubeSearchItem>>,
    private val history: MutableState<List<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        YoutubeSearchButton(
            loading.value,
            {
                // Called without a term, unlike the fixed-term closure that also calls runSearch.
                runSearch(
                    scope,
                    query,
                    loading,
                    hasSearched,
                    errorText,
                    store,
                    prefs,
                    results,
                    history,
                )
            },
        )
    }
}
