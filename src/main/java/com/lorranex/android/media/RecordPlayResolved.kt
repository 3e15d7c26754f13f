/*
 * Reports a play of the given path to the backend using the stored address and token, ignoring any
 * failure.
 */
package com.lorranex.android.media

import android.content.Context

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YandexMusicRepository

internal suspend fun recordPlayResolved(ctx: Context, path: String) {
        val store = VaskLocalDataStore.getInstance(ctx)
        runCatching { YandexMusicRepository.recordPlay(store.backendClient().baseUrl(),
            store.sessionToken() ?: "", path) }
    }
