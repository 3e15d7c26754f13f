package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository

import java.net.URLDecoder

/**
 * myIdx is the queue position this request was started for, and trackPath arrives URL-encoded.
 */
internal suspend fun resolvePlayItem(base: String, token: String, trackPath: String, myIdx: Int) {
        val href = YandexMusicRepository.fetchHref(base, token,
            URLDecoder.decode(trackPath, "UTF-8"))
        // The queue may have moved on while the link was being resolved.
        if (VaskMediaPlayerController.queueIndex != myIdx) return
        // Only a request still matching the queue clears loading.
        VaskMediaPlayerController.loading = false
        if (href != null) VaskMediaPlayerController.playItemResolved(myIdx, href) else VaskMediaPlayerController.onPlaybackError()
    }
