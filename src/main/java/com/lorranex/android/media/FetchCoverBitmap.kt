/*
 * Fetches a cover bitmap for a path using the stored backend address and session token.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap

import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.network.YandexMusicRepository

internal suspend fun fetchCoverBitmap(ctx: Context, path: String): Bitmap? {
    val store = VaskLocalDataStore.getInstance(ctx)
    // A missing token is sent as an empty string.
    return YandexMusicRepository.fetchCover(ctx, store.backendClient().baseUrl(),
        store.sessionToken() ?: "", path)
}
