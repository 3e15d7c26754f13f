/*
 * Records one play of a track by POSTing a JSON body naming its path to the plays endpoint with a
 * bearer token, and returns the HTTP status unchecked.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class YandexMusicRepositoryRecordPlayClosure2(
    private val baseUrl: String,
    private val token: String,
    private val path: String,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val endpoint = URL("${baseUrl.trimEnd(*charArrayOf())}/yandex/public/plays")
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        connection.setRequestProperty("Authorization", "Bearer $token")
        // doOutput has to be set before the output stream is opened, so the request can carry a
        // body.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            // The body is {"path": ...} as UTF-8; use closes the stream so the body is complete
            // before responseCode is read.
            connection.outputStream.use { out ->
                out.write(JSONObject().put("path", path).toString().toByteArray(Charsets.UTF_8))
            }
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
