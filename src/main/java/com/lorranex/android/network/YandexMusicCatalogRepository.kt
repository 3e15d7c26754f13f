/*
 * Calls authenticated backend endpoints for track search and stream lookup, and turns their JSON
 * into app models. Both methods pass the optional base-URL override through to the client.
 * streamUrl also uses that override, or the client's base URL, to resolve relative URLs. search
 * lets request failures propagate, while streamUrl turns them into null.
 */
package com.lorranex.android.network

import java.net.URLEncoder
import org.json.JSONArray

/** Yandex track search + stream URL. */
object YandexMusicCatalogRepository {
    fun search(client: VaskBackendClient, token: String, baseUrl: String?, query: String): VaskYandexSearch {
        // Trimmed before encoding, so "  rock " is sent as q=rock.
        val q = query.trim()
        val json = client.authenticatedJson(
            path = "yandex/music/search?q=${URLEncoder.encode(q, "UTF-8")}",
            method = "GET",
            token = token,
            baseUrlOverride = baseUrl,
        )
        // A response without a tracks array gives an empty result instead of failing.
        val arr = json.optJSONArray("tracks") ?: JSONArray()
        val tracks = buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    VaskYandexTrack(
                        id = o.nullableText("") ?: continue,
                        title = o.nullableText("title").orEmpty(),
                        artists = o.nullableText("artists").orEmpty(),
                        album = o.nullableText("album"),
                        durationSec = if (o.isNull("durationSec")) null else o.optInt("durationSec"),
                        coverUrl = o.nullableText("coverUrl"),
                    ),
                )
            }
        }
        return VaskYandexSearch(tracks, json.optBoolean("preview", false))
    }

    /** Returns the absolute stream URL and the preview flag, or null if the request or the URL is missing. */
    fun streamUrl(client: VaskBackendClient, token: String, baseUrl: String?, trackId: String): Pair<String, Boolean>? {
        val id = URLEncoder.encode(trackId, "UTF-8")
        // Any exception from the request becomes null rather than propagating.
        val json = runCatching {
            client.authenticatedJson(
                path = "yandex/music/stream-url?trackId=$id",
                method = "GET",
                token = token,
                baseUrlOverride = baseUrl,
            )
        }.getOrNull() ?: return null
        val url = json.nullableText("url") ?: return null
        val base = (baseUrl ?: client.baseUrl()).trimEnd(*charArrayOf())
        val abs = if (url.startsWith("http")) url else "$base/${url.trimStart(*charArrayOf())}"
        return abs to json.optBoolean("preview", false)
    }
}
