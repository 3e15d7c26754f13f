/*
 * Defines a no-argument action that captures a coroutine scope, six state holders, the data store
 * and SharedPreferences, and forwards all of them to handleYouTubeScreenAction when invoked.
 */
package com.lorranex.android.media

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import kotlinx.coroutines.CoroutineScope

class VaskYouTubeScreenLambda77(
    val scope: CoroutineScope,
    val youtubeState: MutableState<*>,
    val currentState: MutableState<*>,
    val channelTitleState: MutableState<*>,
    val channelLogoState: MutableState<*>,
    val store: VaskLocalDataStore,
    val preferences: SharedPreferences,
    val youtubeActive: MutableState<*>,
    val visible: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // The captured fields are the same, in the same order, as those of
        // VaskYouTubeScreenLambda78, which only adds a query parameter.
        handleYouTubeScreenAction(
            scope,
            youtubeState,
            currentState,
            channelTitleState,
            channelLogoState,
            store,
            preferences,
            youtubeActive,
            visible,
        )
    }
}
