/*
 * Asks the server for one track's listen count with an authenticated GET, returning zero when the
 * status is not 2xx or the field is absent.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Listen count for one track. */
internal class YandexMusicRepositoryFetchPlayCountClosure2(
    private val baseUrl: String,
    private val path: String,
    private val token: String,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        // The path is URL-encoded as UTF-8 form data, so a path such as a b/c.mp3 is sent as
        // a+b%2Fc.mp3.
        val endpoint = URL("${baseUrl.trimEnd(*charArrayOf())}/yandex/public/play-count?path=${URLEncoder.encode(path, "UTF-8")}")
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        connection.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val status = connection.responseCode
            // A non-2xx status gives 0, the same value as a real count of zero.
            if (status !in 200..299) return 0
            val body = connection.inputStream.bufferedReader().use { r -> r.readText() }
            JSONObject(body).optInt("playCount", 0)
        } finally {
            connection.disconnect()
        }
    }
}
