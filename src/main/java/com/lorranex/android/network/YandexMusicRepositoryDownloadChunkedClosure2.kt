/*
 * Downloads a remote file into dest as sequential byte ranges of one megabyte, reporting progress
 * and returning whether dest ended up complete. It resolves a download href through
 * YandexMusicRepository.fetchHref, appends each range response to a sibling .partial file, and
 * renames that file onto dest at the end. An existing non-empty dest returns true at once, and any
 * thrown error yields false.
 */
package com.lorranex.android.network

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * Скачивает [path] обрывно-устойчиво: GET Range кусками по 1 МБ, дозаписывая в partial-файл,
 * ретраи при сбое. Возврат true — дест файл готов.
 */
internal class YandexMusicRepositoryDownloadChunkedClosure2(
    private val dest: File,
    private val baseUrl: String,
    private val token: String,
    private val path: String,
    private val onProgress: (Float) -> Unit,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        if (dest.exists() && dest.length() > 0) return true
        return try {
            // A null href ends the call with false before any file is touched.
            val href = YandexMusicRepository.fetchHref(baseUrl, token, path) ?: return false
            dest.parentFile?.mkdirs()
            val partial = File(dest.parentFile, dest.name + ".partial")
            // The partial file starts empty on every call, so resuming only spans retries within
            // this one call.
            if (partial.exists()) partial.delete()

            val chunkSize = 1024L * 1024
            var total = -1L
            var written = 0L
            FileOutputStream(partial, true).use { out ->
                var done = false
                while (!done) {
                    var progressed = false
                    for (attempt in 0 until 6) {
                        if (progressed) break
                        try {
                            val conn = URL(href).openConnection() as HttpURLConnection
                            conn.requestMethod = "GET"
                            conn.connectTimeout = 12000
                            conn.readTimeout = 20000
                            // Example: with written = 1048576 the header is bytes=1048576-2097151,
                            // which asks for the next megabyte.
                            conn.setRequestProperty("Range", "bytes=$written-${written + chunkSize - 1}")
                            try {
                                if (conn.responseCode !in 200..299) continue
                                // The total is the part after the slash, so bytes
                                // 0-1048575/5000000 gives 5000000; a missing or unparsable value
                                // leaves -1.
                                if (total < 0) total =
                                    conn.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
                                val buf = ByteArray(64 * 1024)
                                val ins = conn.inputStream
                                while (true) {
                                    val n = ins.read(buf)
                                    if (n <= 0) break
                                    out.write(buf, 0, n)
                                    written += n
                                    if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                                }
                                progressed = true
                            } finally {
                                conn.disconnect()
                            }
                        } catch (e: Exception) {
                            // The backoff grows with each attempt, from 400 ms after the first
                            // failure to 2400 ms after the sixth.
                            Thread.sleep(400L * (attempt + 1))
                        }
                    }
                    // The loop ends when a chunk fails all six attempts, when written reaches
                    // total, or when total is unknown.
                    if (!progressed || (total > 0 && written >= total) || total < 0) done = true
                }
            }
            // The result is true only if some bytes arrived, the known total (if any) was reached,
            // and the rename succeeded.
            if (written > 0 && (total <= 0 || written >= total) && partial.renameTo(dest)) true else false
        } catch (e: Throwable) {
            false
        }
    }
}
