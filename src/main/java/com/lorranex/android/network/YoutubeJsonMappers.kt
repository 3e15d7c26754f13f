/*
 * Turns JSON arrays into the app's search, watch-history, channel and format lists. Each mapper
 * walks the array by index, skips elements that are not objects or lack their id, and reads the
 * other fields leniently, so a malformed row shrinks the list instead of throwing. nullableText is
 * the shared helper for optional text fields. mp4Rank gives format selection a sort key. No mapper
 * removes duplicates, and every mapper keeps array order.
 */
package com.lorranex.android.network

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray?.toSearchItems(): List<YoutubeSearchItem> {
    // A null array gives an empty list rather than failing.
    if (this == null) return emptyList()
    // Example: an array of an object with videoId "a", the number 5, and an object with a blank
    // videoId yields one item, for "a".
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        // Rows without a videoId are skipped, so the list can be shorter than the array.
        // Non-object elements are skipped the same way.
        val id = o.optString("videoId")
        if (id.isBlank()) return@mapNotNull null
        // title uses optString, so a missing title becomes an empty string rather than null,
        // unlike the nullableText fields.
        YoutubeSearchItem(
            videoId = id,
            title = o.optString("title"),
            author = o.nullableText("author"),
            durationText = o.nullableText("durationText"),
            thumbnail = o.nullableText("thumbnail"),
        )
    }
}

/**
 * Same skipping rules as the search mapper, keyed on videoId.
 */
internal fun JSONArray?.toWatchEntries(): List<YoutubeWatchEntry> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        val vid = o.optString("videoId")
        if (vid.isBlank()) return@mapNotNull null
        // durationSec stays null when missing or JSON null, while positionSec falls back to 0 when
        // missing or not a number.
        YoutubeWatchEntry(
            videoId = vid,
            title = o.optString("title"),
            channelName = o.nullableText("channelName"),
            channelId = o.nullableText("channelId"),
            durationSec = if (o.isNull("durationSec")) null else o.optInt("durationSec"),
            positionSec = o.optInt("positionSec"),
            thumbnail = o.nullableText("thumbnail"),
        )
    }
}

/**
 * Rows that repeat an earlier channelId are kept as separate channels.
 */
internal fun JSONArray?.toChannels(): List<YoutubeChannel> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        // A channel with a blank channelId is dropped, so every returned channel has a usable id.
        val id = o.optString("channelId")
        if (id.isBlank()) return@mapNotNull null
        YoutubeChannel(
            channelId = id,
            title = o.optString("title"),
            handle = o.nullableText("handle"),
            avatarUrl = o.nullableText("avatarUrl"),
        )
    }
}

// ── Tolerant DTO parse (name-keyed fields, optional, safe defaults) ━

internal fun JSONArray?.toFormats(): List<YoutubeFormat> {
    // Formats keep array order; ranking them with mp4Rank is left to the caller.
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val o = optJSONObject(i) ?: return@mapNotNull null
        // A format with no itag is dropped, while every other field falls back to a default. A
        // missing mimeType becomes "", which gives mp4Rank 0.
        val itag = o.optString("itag")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // width and height stay null when missing or JSON null, and become 0 through optInt when
        // the value is not numeric. A blank qualityLabel becomes null, and absent flags read as
        // false.
        YoutubeFormat(
            itag = itag,
            mimeType = o.optString("mimeType"),
            width = if (o.isNull("width")) null else o.optInt("width"),
            height = if (o.isNull("height")) null else o.optInt("height"),
            qualityLabel = o.optString("qualityLabel").takeIf { it.isNotBlank() },
            hasAudio = o.optBoolean("hasAudio", false),
            hasVideo = o.optBoolean("hasVideo", false),
        )
    }
}

/** Ranking key for format selection: 1 for mp4 formats, 0 otherwise. */
internal fun YoutubeFormat.mp4Rank(): Int = if (mimeType.contains("mp4", ignoreCase = true)) 1 else 0

/**
 * Treats a missing key, JSON null, a blank value and the literal text "null" all as absent, since
 * optString can return "null" for a null value.
 */
internal fun JSONObject.nullableText(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }
