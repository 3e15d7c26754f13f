/*
 * Returns a track's cover bitmap, using the repository's cover cache first and otherwise fetching
 * it from the backend with a bearer token. Downloaded bytes go to YandexMusicRepository.saveCover
 * before decoding, so later calls can be served from the cache.
 */
package com.lorranex.android.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/** Обложка по пути трека. Сначала файловый кеш, иначе — GET
   /yandex/public/cover с auth-заголовком; скачанное сохраняется в кеш. */
internal class YandexMusicRepositoryFetchCoverClosure2(
    private val context: Context,
    private val path: String,
    private val baseUrl: String,
    private val token: String,
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        YandexMusicRepository.cachedCover(context, path)?.let { return it }
        // The track path is URL-encoded as UTF-8, so slashes and spaces reach the server as one
        // query value.
        val url = URL(baseUrl.trimEnd(*charArrayOf()) + "/yandex/public/cover?path=" +
            URLEncoder.encode(path, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("Authorization", "Bearer $token")
            // A non-2xx status returns null and caches nothing, and the finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            YandexMusicRepository.saveCover(context, path, bytes)
            // decodeByteArray returns null for bytes that are not a decodable image, even though
            // those bytes were already cached.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } finally {
            conn.disconnect()
        }
    }
}
