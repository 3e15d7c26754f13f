/*
 * Fetches play counts for every track in one authenticated GET and turns the counts object of the
 * JSON reply into a map from key to count.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Play counts for the whole library in one call.
 * Null when the server answers with a non-2xx status; empty when the response has no counts.
 */
internal class YandexMusicRepositoryFetchPlayCountsClosure2(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> Map<String, Int>? {
    override suspend fun invoke(scope: CoroutineScope): Map<String, Int>? {
        val endpoint = URL("${baseUrl.trimEnd(*charArrayOf())}/yandex/public/play-counts")
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val status = connection.responseCode
            // Both this null return and the empty-map return below still run the finally block, so
            // the connection is disconnected on every path.
            if (status !in 200..299) return null
            val body = connection.inputStream.bufferedReader().use { r -> r.readText() }
            val counts = JSONObject(body).optJSONObject("counts") ?: return emptyMap()
            // Each key of the counts object becomes one entry; a value that cannot be read as a
            // number becomes 0, so {"a":3,"b":"x"} yields {a=3, b=0}.
            buildMap(counts.length()) {
                for (key in counts.keys()) {
                    put(key, counts.optInt(key, 0))
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
