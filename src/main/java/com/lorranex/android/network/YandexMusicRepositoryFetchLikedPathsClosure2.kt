/*
 * Fetches the liked audio paths with a bearer-authenticated GET, parses the JSON reply and returns
 * the entries of its paths array as strings.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the liked audio paths from the server's public liked endpoint.
 * Yields an empty list when the server answers with a non-2xx status.
 */
internal class YandexMusicRepositoryFetchLikedPathsClosure2(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> {
        val endpoint = URL("${baseUrl.trimEnd(*charArrayOf())}/yandex/public/liked")
        val connection = endpoint.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.setRequestProperty("Authorization", "Bearer $token")

            val status = connection.responseCode
            // This early return still runs the finally block, so the connection is disconnected on
            // this path too.
            if (status !in 200..299) return emptyList()

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing or non-array paths field becomes an empty array; each entry is read with
            // optString and empty strings are dropped, so ["a", "", "b"] yields [a, b].
            val paths = JSONObject(body).optJSONArray("paths") ?: JSONArray()

            (0 until paths.length())
                .map { paths.optString(it) }
                .filter { it.isNotEmpty() }
        } finally {
            connection.disconnect()
        }
    }
}
