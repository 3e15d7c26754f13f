package com.lorranex.android.media

import android.webkit.JavascriptInterface

import androidx.compose.runtime.State

import org.json.JSONObject

class VaskYouTubeScreenYoutubeFullscreenWebPlayerSubscribeBridgeClosure1x1 internal constructor(
    private val currentOnSubscribe: State<(String, String) -> Unit>,
) {
    // Called from the page's JavaScript; the title falls back to the channel id when blank.
    @JavascriptInterface
    fun onSubscribe(payload: String) {
        // runCatching swallows malformed JSON and exceptions thrown by the callback, so none reach
        // the JavaScript caller.
        runCatching {
            val json = JSONObject(payload)
            val channelId = json.optString("channelId")
            // The return leaves onSubscribe itself, so a missing or blank channelId never reaches
            // the callback.
            if (channelId.isBlank()) return
            val title = json.optString("title").ifBlank { channelId }
            // Reading State.value at call time invokes the most recent callback, not the one
            // captured at construction.
            currentOnSubscribe.value(channelId, title)
        }
    }
}
