/*
 * Resolves a storage path to a href string through the backend's public href endpoint as a suspend
 * function object. The whole request runs inside runCatching, so a bad URL, network error or
 * malformed JSON all give null instead of throwing. A non-2xx status or a blank href also gives
 * null.
 */
package com.lorranex.android.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class YandexMusicRepositoryFetchHrefClosure2(
    private val baseUrl: String,
    private val path: String,
    private val token: String,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        return runCatching {
            val url = baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/href?path=" +
                    URLEncoder.encode(path, "UTF-8")
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            try {
                // return@runCatching yields a successful null, and the finally block still
                // disconnects.
                if (conn.responseCode !in 200..299) return@runCatching null
                val body = conn.inputStream.bufferedReader().readText()
                // A missing or whitespace-only "href" maps to null, so callers only see non-blank
                // strings.
                JSONObject(body).optString("href").takeIf { it.isNotBlank() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }
}
