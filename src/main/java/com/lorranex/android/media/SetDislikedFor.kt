/*
 * Marks the given path as disliked on the backend, discarding any error.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository

internal suspend fun setDislikedFor(baseUrl: String, token: String, path: String) {
        runCatching { YandexMusicRepository.setDisliked(baseUrl, token, path, true) }
    }
