/*
 * Stores a cookie jar string through YoutubeRepository on the IO dispatcher, using the API base
 * and session token from the local store. Back on the caller's context it ends the saving state,
 * then either logs and calls onLinked or sets a localized login-failure message in the error
 * state.
 */
package com.lorranex.android.media

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YoutubeRepository
import com.lorranex.android.ui.VaskLiveLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaskYouTubeScreenYoutubeLoginDialogClosure1x1x1x1x1x1 internal constructor(
    private val onLinked: () -> Unit,
    private val context: Context,
    private val store: VaskLocalDataStore,
    private val jar: String,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; the work runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure while storing the cookies counts as "not stored".
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                YoutubeRepository.saveCookies(
                    youtubeApiBase(store),
                    store.sessionToken().orEmpty(),
                    jar,
                )
            }.getOrDefault(false)
        }
        // This is cleared before branching, so the success and failure paths both end the saving
        // state.
        saving.value = false
        if (ok) {
            VaskLiveLog.append("youtube: cookies stored")
            onLinked()
        } else {
            error.value = context.getString(R.string.youtube_login_failed)
        }
    }
}
