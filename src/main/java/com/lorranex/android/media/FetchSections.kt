/*
 * Fetches the home sections, returning null instead of throwing when the request fails.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository

internal suspend fun fetchSections(baseUrl: String, token: String) =
    runCatching { YandexMusicRepository.fetchHome(baseUrl, token) }.getOrNull()
