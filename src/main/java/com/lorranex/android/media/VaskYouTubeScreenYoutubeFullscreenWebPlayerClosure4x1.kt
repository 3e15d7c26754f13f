/*
 * Polls the attached WebView in an endless loop until the coroutine is cancelled. Each tick runs a
 * page script that returns "id|seconds|duration". The callback strips the surrounding JSON quotes
 * and splits the text on "|". When the id is new, it calls reportWatchedVideo. It then forwards
 * the whole-second position and the duration to onProgress.
 */
package com.lorranex.android.media

import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
* Every three seconds reads the current video id, position and duration from the
* page and passes the position on.
*/
internal class VaskYouTubeScreenYoutubeFullscreenWebPlayerClosure4x1(private val webRef: MutableState<WebView?>, private val lastReportedVideoId: MutableState<String>, private val onProgress: (Int, Int) -> Unit, private val currentOnVideoChanged: State<(String, String, String) -> Unit>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(3_000L)
            // While no WebView is attached, the tick is skipped. The loop goes back to its
            // three-second delay before it checks again.
            val web = webRef.value ?: continue
            val reported = lastReportedVideoId
            val progress = onProgress
            web.evaluateJavascript(
                "(function(){var v=document.querySelector('video');" +
                    "var m=/[?&]v=([^&]+)/.exec(location.href||'');" +
                    "return (m?m[1]:'') + '|' + (v?Math.floor(v.currentTime||0):0) + '|' + (v?Math.floor(v.duration||0):0);})()",
            ) { raw ->
                val parts = raw?.trim()?.trim('"')?.split("|") ?: return@evaluateJavascript
                // A malformed result is dropped. For example, "abc|12|300" gives three parts, but
                // a null script result arrives as the text null, gives one part and is ignored.
                if (parts.size != 3) return@evaluateJavascript
                // A video change inside the page doesn't always fire onPageFinished,
                // so a new id seen here is reported as a fresh watch.
                if (parts[0].isNotEmpty() && parts[0] != reported.value) {
                    reportWatchedVideo(reported, currentOnVideoChanged, web)
                }
                val seconds = parts[1].toIntOrNull() ?: return@evaluateJavascript
                val total = parts[2].toIntOrNull() ?: 0
                // A duration that cannot be parsed falls back to 0, but a position that cannot be
                // parsed drops the whole tick. A position of 0, which the script also returns when
                // there is no video element, is never reported.
                if (seconds > 0) progress(seconds, total)
            }
        }
    }
}
