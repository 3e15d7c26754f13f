/*
 * Carries the same captured set as VaskYouTubeScreenLambda77 but takes a query string, which it
 * appends as the last argument to handleYouTubeQuery.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import kotlinx.coroutines.CoroutineScope

class VaskYouTubeScreenLambda78(
    val scope: CoroutineScope,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val channelTitleState: MutableState<*>,
    val channelLogoState: MutableState<*>,
    val store: VaskLocalDataStore,
    val preferences: SharedPreferences,
    val youtubeActive: MutableState<*>,
    val visible: MutableState<*>,
) : (String) -> Unit {
    /**
     * The query is passed on exactly as received, so an empty or blank string is forwarded like
     * any other.
     */
    override fun invoke(query: String) {
        handleYouTubeQuery(
            scope,
            youtubeState,
            currentState,
            channelTitleState,
            channelLogoState,
            store,
            preferences,
            youtubeActive,
            visible,
            query,
        )
    }
}
