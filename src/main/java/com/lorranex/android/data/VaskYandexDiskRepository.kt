/*
 * Reads a public Yandex Disk folder through the cloud REST API, talks to a VASK server for movie
 * cards, posters and stream URLs, and saves files to local storage. A typical path turns a share
 * link into a public key with publicKeyFromLink and lists it with listFiles, which fetches and
 * then parses. downloadHref then resolves a direct link, and downloadTo writes it. The VASK calls
 * take a baseUrl and send the token as a Bearer header. No state is shared between calls, and each
 * network method opens its own blocking HttpURLConnection and disconnects it in a finally block.
 */
package com.lorranex.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class VaskYandexDiskRepository {

    fun publicKeyFromLink(link: String): String? {
        val trimmed = link.trim().trimEnd(*charArrayOf())
        for (marker in listOf("disk.yandex.ru/d/", "")) {
            val idx = trimmed.indexOf(marker)
            if (idx >= 0) {
                return trimmed.substring(idx + marker.length).substringBefore('/')
                    .takeIf { it.isNotBlank() }
            }
        }
        return trimmed.takeIf { it.matches(Regex("")) }
    }

    /** Сырой JSON списка ресурсов публичной папки; null, если ответ не 200. */
    fun listFilesRaw(publicKey: String, path: String = "/"): String? {
        // Only the first 200 items of the folder at path are requested, with no paging. Connection
        // and read failures are not caught here and propagate to the caller.
        val endpoint = URL(
            "https://cloud-api.yandex.net/v1/disk/public/resources?" +
                "public_key=${encode(publicKey)}&path=${encode(path)}&limit=200",
        )
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        return try {
            // Any status other than 200, including other 2xx codes, yields null.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                connection.inputStream.bufferedReader().use { it.readText() }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun parseFiles(raw: String): List<VaskYandexDiskFile> {
        // A response without "_embedded" or "items" gives an empty list rather than an error,
        // while malformed JSON throws JSONException.
        val embedded = JSONObject(raw).optJSONObject("_embedded") ?: return emptyList()
        val items = embedded.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // Only items whose type is "dir" or "file" are kept, and items with a blank name
                // are dropped.
                val isDir = item.optString("type") == "dir"
                if (!isDir && item.optString("type") != "file") continue
                val name = item.optString("name")
                if (name.isBlank()) continue
                // A missing path falls back to "/" plus the name, and a missing size falls back to
                // 0. isDir is passed positionally as the last constructor argument.
                add(
                    VaskYandexDiskFile(
                        path = item.optString("path", "/$name"),
                        name = name,
                        size = item.optLong("size", 0L),
                        mimeType = item.optString("mime_type").takeIf { it.isNotBlank() },
                        modified = item.optString("modified").takeIf { it.isNotBlank() },
                        isDir,
                    ),
                )
            }
        }
    }

    /**
     * Parse errors and a non-200 answer both give an empty list, so callers cannot tell an empty
     * folder from a failed request. Network exceptions from listFilesRaw are not caught and still
     * propagate.
     */
    fun listFiles(publicKey: String): List<VaskYandexDiskFile> =
        listFilesRaw(publicKey)?.let { raw ->
            runCatching { parseFiles(raw) }.getOrDefault(emptyList())
        } ?: emptyList()

    /**
     * Asks the API for a direct download link to one file, and the returned href is what
     * downloadTo expects.
     */
    fun downloadHref(publicKey: String, path: String): String? {
        val endpoint = URL(
            "https://cloud-api.yandex.net/v1/disk/public/resources/download?" +
                "public_key=${encode(publicKey)}&path=${encode(path)}",
        )
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // This early return still runs the finally block, so the connection is
                // disconnected.
                return null
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            JSONObject(response).optString("href").takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }

    /** URL потока через сервер VASK; относительный путь из ответа дополняется baseUrl. */
    fun serverStreamUrl(
        baseUrl: String,
        token: String,
        path: String,
        diskKey: String? = null,
    ): String? {
        // Every exception, from URL building to JSON parsing, is turned into null.
        return try {
            // The key parameter is added only for a non-blank diskKey.
            val keyParam = if (diskKey.isNullOrBlank()) "" else "&key=" + URLEncoder.encode(diskKey, "UTF-8")
            val endpoint = URL(
                baseUrl.trimEnd(*charArrayOf()) +
                    "/yandex/movies/stream-url?path=" + URLEncoder.encode(path, "UTF-8") + keyParam,
            )
            val connection = endpoint.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Authorization", "Bearer $token")
                val code = connection.responseCode
                if (code !in 200..299) return null
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val relative = JSONObject(text).optString("url")
                if (relative.isEmpty()) null else baseUrl.trimEnd(*charArrayOf()) + relative
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Карточки фильмов с сервера VASK; null, если ответ не получен. */
    fun fetchMovieCards(baseUrl: String, token: String): List<YandexMovieCard>? =
        fetchMovieCardsRaw(baseUrl, token)?.let { raw ->
            runCatching { parseMovieCards(raw) }.getOrDefault(emptyList())
        }

    /**
     * A non-2xx status and any exception both come out as null through getOrNull.
     */
    fun fetchMovieCardsRaw(baseUrl: String, token: String): String? = runCatching {
        val endpoint = URL(baseUrl.trimEnd(*charArrayOf()) + "/yandex/movies/cards")
        val connection = endpoint.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        try {
            val code = connection.responseCode
            if (code !in 200..299) return@runCatching null
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /**
     * Returns null when the JSON cannot be read, and fetchMovieCards passes that null through. A
     * body without a "cards" array gives an empty list instead.
     */
    fun parseMovieCards(raw: String): List<YandexMovieCard>? = runCatching {
        val arr = JSONObject(raw).optJSONArray("cards")
            ?: return@runCatching emptyList<YandexMovieCard>()
        buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped. key and displayName are taken as read, while the
                // other fields turn blank into null.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    YandexMovieCard(
                        key = o.optString("key"),
                        displayName = o.optString("displayName"),
                        year = o.optString("year").takeIf { it.isNotBlank() },
                        genre = o.optString("genre").takeIf { it.isNotBlank() },
                        duration = o.optString("duration").takeIf { it.isNotBlank() },
                        director = o.optString("director").takeIf { it.isNotBlank() },
                        cast = o.optString("cast").takeIf { it.isNotBlank() },
                        description = o.optString("description").takeIf { it.isNotBlank() },
                        posterUrl = o.optString("posterUrl").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }.getOrNull()

    /** Постер фильма через сервер VASK. */
    fun fetchMoviePoster(baseUrl: String, token: String, key: String): Bitmap? =
        runCatching {
            // URLEncoder uses form encoding, where a space becomes '+', which a path segment would
            // not read as a space, so "My Film" becomes "My%20Film".
            val encoded = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
            val endpoint = URL(baseUrl.trimEnd(*charArrayOf()) + "/yandex/movies/poster/$encoded")
            val connection = endpoint.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                if (connection.responseCode !in 200..299) {
                    return@runCatching null
                }
                val bytes = connection.inputStream.use { it.readBytes() }
                // decodeByteArray returns null for bytes that are not a decodable image, so a 2xx
                // reply can still yield null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()

    fun downloadTo(
        href: String,
        destination: File,
        onProgress: (Float) -> Unit,
    ): Boolean {
        // Creates missing parent directories before the file is opened for writing.
        destination.parentFile?.mkdirs()
        val url = URL(href)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        return try {
            // A non-2xx status and any exception during the copy return false, and the finally
            // block still disconnects.
            if (connection.responseCode !in 200..299) {
                return false
            }
            // contentLengthLong is -1 when the server sends no length, and coercing it to 1 keeps
            // the division defined.
            val total = connection.contentLengthLong.coerceAtLeast(1L)
            var copied = 0L
            val input = connection.inputStream
            destination.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    copied += read
                    // Progress fires only when copied crosses a MiB boundary. With 64 KiB reads,
                    // going from 983040 to 1048576 bytes changes the quotient from 0 to 1, so
                    // progress is reported about once per MiB instead of once per buffer.
                    if ((copied - read) / (1024 * 1024) != copied / (1024 * 1024)) {
                        onProgress(copied.toFloat() / total)
                    }
                }
                // A final 1f is reported after the last byte is written, covering files too small
                // to cross any MiB boundary.
                onProgress(1f)
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-encodes query values for the Yandex API URLs as UTF-8.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
