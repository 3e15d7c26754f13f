/*
 * Sends an authenticated GET to the library endpoint under the base URL and returns the raw
 * response body as text, leaving any parsing to the caller.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class YandexMusicRepositoryFetchLibraryRawClosure2(
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val endpoint = URL("${baseUrl.trimEnd(*charArrayOf())}/yandex/public/library")
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            // The two-minute read timeout is the longest among these requests; the whole body is
            // read into one string.
            connection.readTimeout = 120000
            connection.setRequestProperty("Authorization", "Bearer $token")

            val status = connection.responseCode
            // A status outside 200–299 throws, carrying the status, rather than returning a
            // fallback value.
            if (status !in 200..299) {
                throw RuntimeException("library http $status")
            }

            return connection.inputStream.bufferedReader().use { reader -> reader.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
