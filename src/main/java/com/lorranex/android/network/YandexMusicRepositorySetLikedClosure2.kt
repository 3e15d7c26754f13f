/*
 * Sends the same kind of request to the liked endpoint. A true flag posts the path as JSON, and a
 * false flag issues a DELETE with the path in the query string.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Adds (POST) or removes (DELETE) a track on the liked list; returns the HTTP status code.
internal class YandexMusicRepositorySetLikedClosure2(
    private val baseUrl: String,
    private val liked: Boolean,
    private val path: String,
    private val token: String,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val urlString = baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/liked" +
            if (liked) "" else "?path=" + URLEncoder.encode(path, "UTF-8")
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = if (liked) "POST" else "DELETE"
        // Timeouts are in milliseconds: ten seconds to connect and twenty to read.
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        // doOutput and Content-Type have to be set before outputStream is opened. The DELETE
        // branch sets neither and sends no body.
        if (liked) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        return try {
            if (liked) {
                val body = JSONObject().put("path", path)
                connection.outputStream.use { out ->
                    out.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            connection.responseCode
        } finally {
            // Runs after both success and exception, so the connection is released once the status
            // has been read or the request has failed.
            connection.disconnect()
        }
    }
}
