/*
 * Downloads a track to a local file while publishing progress, then plays it or reports an error
 * if the queue still points at the requested item.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository

import java.io.File
import java.net.URLDecoder

internal suspend fun playItemViaDownload(base: String, token: String, trackPath: String, dest: File, myIdx: Int) {
        val decoded = URLDecoder.decode(trackPath, "UTF-8")
        val ok = YandexMusicRepository.downloadChunked(base, token, decoded, dest) { p ->
            VaskMediaPlayerController.loadProgress = p
        }
        // The queue may have moved on while the file was downloading.
        if (VaskMediaPlayerController.queueIndex != myIdx) return
        VaskMediaPlayerController.loading = false
        // Success also requires the file to exist on disk.
        if (ok && dest.exists()) VaskMediaPlayerController.playItemResolved(myIdx, dest.absolutePath) else VaskMediaPlayerController.onPlaybackError()
    }
