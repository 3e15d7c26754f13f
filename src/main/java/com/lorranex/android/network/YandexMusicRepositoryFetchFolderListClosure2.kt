/*
 * Lists the entries of one directory path from the backend's public list endpoint as a suspend
 * function object, with directories first. It sends a GET with the URL-encoded path and a bearer
 * token, then parses the "items" array into DiskItem values. The connection is disconnected in the
 * finally block on every path. A non-2xx status gives an empty list, while network and JSON errors
 * propagate to the caller.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class YandexMusicRepositoryFetchFolderListClosure2(
    private val baseUrl: String,
    private val dir: String,
    private val token: String,
) : suspend (CoroutineScope) -> List<YandexMusicRepository.DiskItem> {

    override suspend fun invoke(scope: CoroutineScope): List<YandexMusicRepository.DiskItem> {
        // An empty dir is sent as "/" so the query always names a path; for example "Music/Rock"
        // is encoded as Music%2FRock.
        val storageUrl = baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/list?path=" +
                URLEncoder.encode(dir.ifEmpty { "/" }, "UTF-8")
        val conn = URL(storageUrl).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Returning from inside try still runs the finally block, so the connection is closed
            // here too.
            if (conn.responseCode !in 200..299) return emptyList()
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val items = JSONObject(json).optJSONArray("items") ?: JSONArray()
            // Non-directory entries are kept only when their name matches this pattern.
            val namePattern = Regex("", RegexOption.IGNORE_CASE)
            val result = mutableListOf<YandexMusicRepository.DiskItem>()
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                // Entries whose name is missing or blank are dropped entirely, directories
                // included.
                val name = o.optString("name").takeIf { it.isNotBlank() } ?: continue
                val isDir = o.optString("type") == "dir"
                if (!isDir && !namePattern.containsMatchIn(name)) continue
                // A missing path defaults to "/" plus the name; if decoding throws, for example on
                // a malformed % escape, the raw value is kept.
                val path = o.optString("path", "/$name").let {
                    try { URLDecoder.decode(it, "UTF-8") } catch (_: Throwable) { it }
                }
                // Size is null when the key is absent or holds JSON null, because isNull is true
                // in both cases.
                result.add(YandexMusicRepository.DiskItem(
                    name = name,
                    path = path,
                    isDir = isDir,
                    size = if (o.isNull("size")) null else o.optLong("size"),
                ))
            }
            // Because false sorts before true, directories come first, then names compare
            // case-insensitively: [b.mp3, dir A, a.mp3] becomes [dir A, a.mp3, b.mp3].
            result.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
        } finally {
            conn.disconnect()
        }
    }
}
