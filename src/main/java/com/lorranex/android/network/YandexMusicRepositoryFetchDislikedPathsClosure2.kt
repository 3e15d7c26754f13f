/*
 * Fetches the track paths the backend reports as disliked, using a GET with a bearer token and
 * reading the paths array from a JSON object. The connection is closed in a finally block on every
 * path out.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** Пути треков, скрытых дизлайком на этой Yandex-учётке. Ответ не 2xx → пустой список. */
internal class YandexMusicRepositoryFetchDislikedPathsClosure2(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> List<String> {

    override suspend fun invoke(scope: CoroutineScope): List<String> {
        val conn = URL(baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/disliked")
            .openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("Authorization", "Bearer $token")
            // Any non-2xx response yields an empty list instead of an error.
            if (conn.responseCode !in 200..299) return emptyList()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing paths key is treated as an empty array, and entries that read as empty
            // strings are filtered out below.
            val arr = JSONObject(body).optJSONArray("paths") ?: JSONArray()
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        } finally {
            conn.disconnect()
        }
    }
}
