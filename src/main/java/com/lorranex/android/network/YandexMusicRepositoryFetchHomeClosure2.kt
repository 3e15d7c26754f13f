/*
 * Fetches the home screen's sections from the backend's public home endpoint as a suspend function
 * object. It sends an authenticated GET, reads the whole body, and walks the "sections" array. For
 * each section it builds a track list and optional collections, each with their own track lists.
 * Tracks are built by YandexMusicRepository.parseTrack, and any entry that is not an object, or
 * for which parseTrack returns null, is skipped. A non-2xx status gives an empty list, while I/O
 * and JSON errors propagate, and the connection is disconnected in finally either way.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class YandexMusicRepositoryFetchHomeClosure2(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> List<YandexMusicRepository.YandexHomeSection> {

    override suspend fun invoke(scope: CoroutineScope): List<YandexMusicRepository.YandexHomeSection> {
        val storageUrl = baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/home"
        val conn = URL(storageUrl).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer $token")
            }
            // The early return still passes through finally, so the connection is disconnected.
            if (conn.responseCode !in 200..299) return emptyList()
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            // A body without "sections" yields an empty result instead of an error.
            val sectionsArr = root.optJSONArray("sections") ?: JSONArray()
            val result = mutableListOf<YandexMusicRepository.YandexHomeSection>()
            for (i in 0 until sectionsArr.length()) {
                val obj = sectionsArr.optJSONObject(i) ?: continue
                val tracksArr = obj.optJSONArray("tracks") ?: JSONArray()
                val tracks = mutableListOf<YandexTrack>()
                for (j in 0 until tracksArr.length()) {
                    // Skipping nulls means a section can end up with fewer tracks than the server
                    // sent, or none.
                    val t = tracksArr.optJSONObject(j)?.let { YandexMusicRepository.parseTrack(it) } ?: continue
                    tracks.add(t)
                }
                // Collections stay null when the key is absent, but become an empty list when the
                // array is present and empty, so callers can tell the two apart.
                val collectionsArr = obj.optJSONArray("collections")
                val collections = collectionsArr?.let { arr ->
                    val list = mutableListOf<YandexMusicRepository.YandexHomeCollection>()
                    for (j in 0 until arr.length()) {
                        val c = arr.optJSONObject(j) ?: continue
                        val ticks = c.optJSONArray("tracks") ?: JSONArray()
                        val cTracks = mutableListOf<YandexTrack>()
                        for (k in 0 until ticks.length()) {
                            val tt = ticks.optJSONObject(k)?.let { YandexMusicRepository.parseTrack(it) } ?: continue
                            cTracks.add(tt)
                        }
                        // A missing title becomes "", and an empty subtitle is turned into null.
                        list.add(
                            YandexMusicRepository.YandexHomeCollection(
                                id = c.optString(""),
                                title = c.optString("title"),
                                subtitle = c.optString("subtitle").takeIf { it.isNotEmpty() },
                                tracks = cTracks,
                            ),
                        )
                    }
                    list
                }
                // A missing "mix" flag reads as false; sections keep the server's order.
                result.add(
                    YandexMusicRepository.YandexHomeSection(
                        id = obj.optString(""),
                        title = obj.optString("title"),
                        mix = obj.optBoolean("mix"),
                        tracks = tracks,
                        collections = collections,
                    ),
                )
            }
            result
        } finally {
            conn.disconnect()
        }
    }
}
