/*
 * Wraps a token-authenticated HTTP JSON proxy for YouTube search, video details, stream URLs,
 * playback history and channel subscriptions. Every public call passes the same base URL and
 * bearer token down to one of two private helpers, which build the request and parse the reply
 * into a JSONObject. getJson handles plain reads. sendJson handles calls that may carry a body.
 * preparePlayback depends on a YoutubeVideoInfo from videoInfo and then calls streamUrl once or
 * twice to turn chosen itags into playable URLs.
 */
package com.lorranex.android.network

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** api клиент для прокси youtube. */
object YoutubeRepository {
    /**
     * A non-2xx status throws before the body is read, so the server's error text is lost here;
     * trimEnd keeps "host/" and "host" both giving a single slash before path.
     */
    private fun getJson(baseUrl: String, token: String, path: String): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + "/$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw RuntimeException("youtube http $code")
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike getJson, this drains the error stream on failure before throwing, and an empty 2xx
     * body becomes an empty object instead of a parse error.
     */
    private fun sendJson(baseUrl: String, token: String, path: String, method: String, body: JSONObject?): JSONObject {
        val url = URL(baseUrl.trimEnd('/') + "/$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $token")
            // A null body with GET sends nothing; any other method always sends a body, so DELETE
            // with null still writes "{}" as JSON.
            if (body != null || method != "GET") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null || method != "GET") {
                conn.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream may be null on some failures, so the text falls back to "".
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RuntimeException("youtube http $code")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A reply without "linked" counts as not linked.
     */
    fun sessionLinked(baseUrl: String, token: String): Boolean =
        getJson(baseUrl, token, "youtube/session").optBoolean("linked", false)

    fun saveCookies(baseUrl: String, token: String, cookies: String): Boolean {
        val res = sendJson(baseUrl, token, "youtube/cookies", "POST", JSONObject().put("cookies", cookies))
        return res.optBoolean("linked", false)
    }

    /**
     * runCatching swallows every failure, so callers get no signal whether the cookies were really
     * cleared.
     */
    fun clearCookies(baseUrl: String, token: String) {
        runCatching { sendJson(baseUrl, token, "youtube/cookies", "DELETE", JSONObject()) }
    }

    fun search(baseUrl: String, token: String, query: String): List<YoutubeSearchItem> {
        // The query is trimmed and URL-encoded, e.g. "  cats and dogs " becomes q=cats+and+dogs.
        val path = "youtube/search?q=${URLEncoder.encode(query.trim(), "UTF-8")}"
        return getJson(baseUrl, token, path).optJSONArray("items").toSearchItems()
    }

    fun videoInfo(baseUrl: String, token: String, videoId: String): YoutubeVideoInfo {
        // videoId falls back to the requested id when the reply omits it or leaves it blank.
        // viewCount and subscriberCount treat an explicit JSON null as absent. durationSeconds
        // only checks that the key exists.
        val obj = getJson(baseUrl, token, "youtube/video?id=${URLEncoder.encode(videoId, "UTF-8")}")
        return YoutubeVideoInfo(
            videoId = obj.optString("videoId").ifBlank { videoId },
            title = obj.optString("title"),
            author = obj.optString("author").takeIf { it.isNotBlank() },
            durationSeconds = if (obj.has("durationSeconds")) obj.optDouble("durationSeconds") else null,
            thumbnail = obj.optString("thumbnail").takeIf { it.isNotBlank() },
            formats = obj.optJSONArray("formats").toFormats(),
            related = obj.optJSONArray("related").toSearchItems(),
            description = obj.optString("description").takeIf { it.isNotBlank() },
            viewCount = if (obj.has("viewCount") && !obj.isNull("viewCount")) obj.optLong("viewCount") else null,
            uploadDate = obj.optString("uploadDate").takeIf { it.isNotBlank() },
            subscriberCount = if (obj.has("subscriberCount") && !obj.isNull("subscriberCount")) obj.optLong("subscriberCount") else null,
        )
    }

    fun streamUrl(baseUrl: String, token: String, videoId: String, itag: String): String {
        val path =
            "youtube/stream-url?id=${URLEncoder.encode(videoId, "UTF-8")}&itag=${URLEncoder.encode(itag, "UTF-8")}"
        // A blank or missing "url" fails with IllegalArgumentException via require.
        val raw = getJson(baseUrl, token, path).optString("url")
        require(raw.isNotBlank()) { "youtube stream url missing" }
        var full = if (raw.startsWith("http")) raw else baseUrl.trimEnd('/') + "/" + raw.trimStart('/')
        return full
    }

    /** выбор дорожек: отдельные видео и аудио, если видео выше муксированного, иначе один поток. */
    fun preparePlayback(baseUrl: String, token: String, info: YoutubeVideoInfo): YoutubePlayback {
        // Formats are ranked by height, with mp4Rank breaking ties; missing heights count as 0.
        val theirAreMuxed = info.formats.filter { it.hasVideo && it.hasAudio }
        val bestMuxed =
            theirAreMuxed.maxWithOrNull(compareBy({ it.height ?: 0 }, { it.mp4Rank() }))

        val theirAreVideoOnly = info.formats.filter { it.hasVideo && !it.hasAudio }
        val videoEntry = theirAreVideoOnly.maxWithOrNull(compareBy({ it.height ?: 0 }, { it.mp4Rank() }))

        val theirAreAudioOnly = info.formats.filter { it.hasAudio && !it.hasVideo }
        val audioEntry = theirAreAudioOnly.maxByOrNull { it.mp4Rank() }

        // Merging needs both a video-only and an audio-only track, and the video must be strictly
        // taller than the best muxed one. For example, muxed 720 with video-only 1080 merges, but
        // muxed 720 with video-only 720 plays the muxed stream.
        val useMerged =
            videoEntry != null && audioEntry != null && (bestMuxed == null || (videoEntry.height
                ?: 0) > (bestMuxed?.height ?: 0))

        if (useMerged) {
            val v = streamUrl(baseUrl, token, info.videoId, videoEntry!!.itag)
            val a = streamUrl(baseUrl, token, info.videoId, audioEntry!!.itag)
            return YoutubePlayback.Merged(v, a)
        }
        // When no muxed format exists, the tallest video-only track is played alone; this happens
        // when no audio-only track is available.
        val finalUrl = bestMuxed ?: videoEntry
        if (finalUrl == null) throw IllegalArgumentException("youtube: no playable format")
        return YoutubePlayback.Single(streamUrl(baseUrl, token, info.videoId, finalUrl.itag))
    }

    fun saveProgress(
        baseUrl: String,
        token: String,
        videoId: String,
        title: String,
        channelName: String?,
        channelId: String?,
        durationSec: Int?,
        positionSec: Int,
    ) {
        // Absent optional fields are sent as explicit JSON null instead of being omitted. Failures
        // of the PUT propagate to the caller.
        val body = JSONObject()
            .put("videoId", videoId)
            .put("title", title)
            .put("channelName", channelName ?: JSONObject.NULL)
            .put("channelId", channelId ?: JSONObject.NULL)
            .put("durationSec", durationSec ?: JSONObject.NULL)
            .put("positionSec", positionSec)
        sendJson(baseUrl, token, "youtube/progress", "PUT", body)
    }

    /**
     * A GET with a null body writes no output, so this is a plain read that still reports error
     * bodies through sendJson.
     */
    fun progressList(baseUrl: String, token: String): List<YoutubeWatchEntry> =
        sendJson(baseUrl, token, "youtube/progress", "GET", null).optJSONArray("items").toWatchEntries()

    fun deleteProgress(baseUrl: String, token: String, videoId: String) {
        // The id is placed in the path as given. Failures are ignored, as with the other deletes.
        runCatching { sendJson(baseUrl, token, "youtube/progress/$videoId", "DELETE", null) }
    }

    fun clearProgress(baseUrl: String, token: String) {
        runCatching { sendJson(baseUrl, token, "youtube/progress", "DELETE", null) }
    }

    /** подписки (channelId + handle).  */
    fun subscriptions(baseUrl: String, token: String): List<YoutubeChannel> =
        sendJson(baseUrl, token, "youtube/subscriptions", "GET", null).optJSONArray("items").toChannels()

    /**
     * Unlike removeSubscription, a failed add throws to the caller.
     */
    fun addSubscription(baseUrl: String, token: String, channel: YoutubeChannel) {
        val body = JSONObject()
            .put("channelId", channel.channelId)
            .put("title", channel.title)
            .put("handle", channel.handle ?: JSONObject.NULL)
            .put("avatarUrl", channel.avatarUrl ?: JSONObject.NULL)
        sendJson(baseUrl, token, "youtube/subscriptions", "POST", body)
    }

    fun removeSubscription(baseUrl: String, token: String, channelId: String) {
        runCatching { sendJson(baseUrl, token, "youtube/subscriptions/$channelId", "DELETE", null) }
    }

    /** резолв запроса в список каналов.  */
    fun resolveChannels(baseUrl: String, token: String, query: String): List<YoutubeChannel> {
        // The query is sent untrimmed in the POST body, whereas search trims it.
        val obj = sendJson(
            baseUrl, token, "youtube/subscriptions/resolve", "POST",
            JSONObject().put("query", query),
        )
        return obj.optJSONArray("items").toChannels()
    }

    /** лента видео из подписок.  */
    fun subscriptionFeed(baseUrl: String, token: String): List<YoutubeSearchItem> =
        sendJson(baseUrl, token, "youtube/subscriptions/feed", "GET", null).optJSONArray("items").toSearchItems()

}
