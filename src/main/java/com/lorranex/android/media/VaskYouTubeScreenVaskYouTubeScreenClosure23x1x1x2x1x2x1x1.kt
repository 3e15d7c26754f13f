/*
 * A no-argument callback that starts a search for a term fixed at construction, forwarding that
 * term and the shared screen state to runSearch.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeSearchItem
import kotlinx.coroutines.CoroutineScope

internal class VaskYouTubeScreenVaskYouTubeScreenClosure23x1x1x2x1x2x1x1(
    private val term: String,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val store: VaskLocalDataStore,
    private val prefs: SharedPreferences?,
    private val results: MutableState<List<YoutubeSearchItem>>,
    private val history: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // The term goes last, after the same state arguments the button closure passes. Here prefs
        // may be null, while that closure requires a non-null SharedPreferences.
        runSearch(scope, query, loading, hasSearched, errorText, store, prefs, results, history, term)
    }
}
