/*
 * Turns backend JSON into track, library and home-section models, builds download and stream
 * addresses, and keeps three kinds of local cache under the app cache directory. Network calls are
 * suspend functions that move their work to Dispatchers.IO by handing their arguments to a closure
 * object, while playUrl makes its request on the calling thread. Library text can be stored raw
 * with saveCachedLibrary and read back by loadCachedLibrary through the same parseLibrary that
 * fetchLibrary uses. saveHomeCache and cachedHome share one JSON layout, and saveCover and
 * cachedCover share one file per track path.
 */
package com.lorranex.android.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент бэка /yandex: библиотека Я.Диска, файлы, обложки и локальные кэши.
 */
object YandexMusicRepository {

    /**
     * Optional string fields that are missing or empty become null, size is null when the key is
     * absent or JSON null, and hasCover defaults to false, while path and name stay empty strings
     * when missing. Both the library parser and cachedHome use this, so a field added here must
     * also be written by saveHomeCache.
     */
    internal fun parseTrack(o: JSONObject) = YandexTrack(
        path = o.optString("path"),
        name = o.optString("name"),
        folder = o.optString("folder").ifEmpty { null },
        rootFolder = o.optString("rootFolder").ifEmpty { null },
        size = if (o.isNull("size")) null else o.optLong("size"),
        modified = o.optString("modified").ifEmpty { null },
        title = o.optString("title").ifEmpty { null },
        artist = o.optString("artist").ifEmpty { null },
        album = o.optString("album").ifEmpty { null },
        genre = o.optString("genre").ifEmpty { null },
        year = o.optString("year").ifEmpty { null },
        hasCover = o.optBoolean("hasCover"),
    )

    /**
     * getJSONObject throws when an element is not an object, so one bad entry fails the whole
     * parse; a missing count reads as 0.
     */
    private fun parseNamed(a: JSONArray): List<YandexNamedCount> =
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            YandexNamedCount(o.optString("name"), o.optInt("count"))
        }

    private fun parseTracks(a: JSONArray): List<YandexTrack> =
        (0 until a.length()).map { parseTrack(a.getJSONObject(it)) }

    /**
     * Malformed text throws from the JSONObject constructor, while each of the six arrays that is
     * missing yields an empty list, so "{}" gives a library with every list empty.
     */
    fun parseLibrary(raw: String): YandexLibrary {
        val json = JSONObject(raw)
        return YandexLibrary(
            songs = parseTracks(json.optJSONArray("songs") ?: JSONArray()),
            playlists = parseNamed(json.optJSONArray("playlists") ?: JSONArray()),
            genres = parseNamed(json.optJSONArray("genres") ?: JSONArray()),
            years = parseNamed(json.optJSONArray("years") ?: JSONArray()),
            artists = parseNamed(json.optJSONArray("artists") ?: JSONArray()),
            recents = parseTracks(json.optJSONArray("recents") ?: JSONArray()),
        )
    }

    suspend fun fetchLibraryRaw(baseUrl: String, token: String): String =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchLibraryRawClosure2(baseUrl, token))

    /**
     * Parsing happens after withContext returns, so it runs on the caller's dispatcher and JSON
     * errors reach the caller uncaught.
     */
    suspend fun fetchLibrary(baseUrl: String, token: String): YandexLibrary =
        parseLibrary(fetchLibraryRaw(baseUrl, token))

    /** URL скачивания трека; для расширений из набора просим транскод. */
    fun downloadUrl(baseUrl: String, path: String): String {
        // With no dot in the path, substringAfterLast returns the whole path, so "Music/Song.MP3"
        // gives "mp3" but "Music/Song" gives "music/song".
        val ext = path.substringAfterLast('.').lowercase()
        // The transcode flag is appended only when the lowercased extension is in this set;
        // otherwise the query carries just the path.
        val transcode = if (ext in setOf("", "")) "&transcode=1" else ""
        // URLEncoder uses form encoding, so a path like "a b/c" becomes "a+b%2Fc" in the query.
        return "${baseUrl.trimEnd(*charArrayOf())}/yandex/public/download?path=${URLEncoder.encode(path, "UTF-8")}$transcode"
    }

    /** Скачивает трек в dest по частям, сообщая прогресс через onProgress. */
    suspend fun downloadChunked(
        baseUrl: String,
        token: String,
        path: String,
        dest: File,
        onProgress: (Float) -> Unit,
    ): Boolean = withContext(
        Dispatchers.IO,
        YandexMusicRepositoryDownloadChunkedClosure2(dest, baseUrl, token, path, onProgress),
    )

    /**
     * As with the other suspend calls here, the closure takes the arguments in its own order (path
     * before token), so a new parameter must be placed to match the closure, not the signature.
     */
    suspend fun fetchHref(baseUrl: String, token: String, path: String): String? =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchHrefClosure2(baseUrl, path, token))

    /**
     * URL потока: бэк отдаёт относительный `url`, он склеивается с baseUrl.
     * null при ошибке, не-2xx ответе или пустом `url`.
     */
    fun playUrl(baseUrl: String, token: String, path: String): String? {
        // This is not a suspend function and does blocking network I/O, so on Android it has to be
        // called off the main thread.
        return try {
            val conn = URL(
                "${baseUrl.trimEnd(*charArrayOf())}/yandex/public/play-url?path=${URLEncoder.encode(path, "UTF-8")}"
            ).openConnection() as HttpURLConnection
            try {
                // Reading responseCode below is what sends the request, bounded by a 10 s connect
                // limit and a 15 s read limit.
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (conn.responseCode !in 200..299) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val url = JSONObject(body).optString("url")
                // No separator is added between the base and the relative url, so base "B" and url
                // "/s/1" give "B/s/1".
                if (url.isEmpty()) null else baseUrl.trimEnd(*charArrayOf()) + url
            } finally {
                // The finally block also runs on the early return for a non-2xx code, so every
                // path out of the inner try releases the connection.
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchCover(context: Context, baseUrl: String, token: String, path: String): Bitmap? =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchCoverClosure2(context, path, baseUrl, token))

    /**
     * The system can clear the cache directory at any time, so every cache read here has to be
     * treated as optional.
     */
    private fun cacheFile(context: Context): File = File(context.cacheDir, "vask-yandex-library.json")

    /**
     * Returns null when the file is missing, unreadable or fails to parse, because runCatching
     * wraps both the read and parseLibrary.
     */
    fun loadCachedLibrary(context: Context): YandexLibrary? =
        runCatching { parseLibrary(cacheFile(context).readText()) }.getOrNull()

    /**
     * Stores the unparsed text and replaces the previous copy; write failures are dropped and
     * never reach the caller.
     */
    fun saveCachedLibrary(context: Context, raw: String) {
        runCatching { cacheFile(context).writeText(raw) }
    }

    private fun homeCacheFile(context: Context): File = File(context.cacheDir, "vask-home.json")

    /** Секции главной из локального кэша; null, если кэша нет или он не читается. */
    fun cachedHome(context: Context): List<YandexHomeSection>? = runCatching<List<YandexHomeSection>?> {
        // The explicit type argument on runCatching lets this block return null for a missing
        // file, as distinct from an empty list.
        val file = homeCacheFile(context)
        if (!file.exists()) return@runCatching null
        // A file without a sections array yields an empty list, so null means only a missing,
        // unreadable or malformed file.
        val sections = JSONObject(file.readText()).optJSONArray("sections")
            ?: return@runCatching emptyList()
        (0 until sections.length()).mapNotNull { i ->
            val s = sections.optJSONObject(i) ?: return@mapNotNull null
            // Entries that are not JSON objects are skipped at each level, so a partly damaged
            // file still returns its readable sections.
            val trackArray = s.optJSONArray("tracks") ?: JSONArray()
            val tracks = (0 until trackArray.length()).mapNotNull { j ->
                trackArray.optJSONObject(j)?.let { parseTrack(it) }
            }
            // collections stays null when the key is absent, matching saveHomeCache, which omits
            // the key for sections whose collections are null.
            val collections = s.optJSONArray("collections")?.let { collectionArray ->
                (0 until collectionArray.length()).mapNotNull { k ->
                    val c = collectionArray.optJSONObject(k) ?: return@mapNotNull null
                    val collectionTracks = c.optJSONArray("tracks") ?: JSONArray()
                    val parsedTracks = (0 until collectionTracks.length()).mapNotNull { j ->
                        collectionTracks.optJSONObject(j)?.let { parseTrack(it) }
                    }
                    YandexHomeCollection(
                        id = c.optString(""),
                        title = c.optString("title"),
                        subtitle = c.optString("subtitle").ifEmpty { null },
                        tracks = parsedTracks,
                    )
                }
            }
            YandexHomeSection(
                id = s.optString(""),
                title = s.optString("title"),
                mix = s.optBoolean("mix"),
                tracks = tracks,
                collections = collections,
            )
        }
    }.getOrNull()

    /**
     * Rebuilds the whole file on each call, so the stored sections are exactly the latest list;
     * any exception is swallowed and nothing is reported.
     */
    fun saveHomeCache(context: Context, sections: List<YandexHomeSection>) {
        runCatching {
            val array = JSONArray()
            for (section in sections) {
                // Track fields are written under the keys parseTrack reads, with nulls stored as
                // JSONObject.NULL; rootFolder is not written, so tracks read back from this cache
                // have a null rootFolder.
                val trackArray = JSONArray()
                for (track in section.tracks) {
                    trackArray.put(
                        JSONObject()
                            .put("path", track.path)
                            .put("name", track.name)
                            .put("folder", track.folder ?: JSONObject.NULL)
                            .put("size", track.size ?: JSONObject.NULL)
                            .put("modified", track.modified ?: JSONObject.NULL)
                            .put("title", track.title ?: JSONObject.NULL)
                            .put("artist", track.artist ?: JSONObject.NULL)
                            .put("album", track.album ?: JSONObject.NULL)
                            .put("genre", track.genre ?: JSONObject.NULL)
                            .put("year", track.year ?: JSONObject.NULL)
                            .put("hasCover", track.hasCover)
                    )
                }
                val sectionJson = JSONObject()
                    .put("", section.id)
                    .put("title", section.title)
                    .put("mix", section.mix)
                    .put("tracks", trackArray)
                val collections = section.collections
                if (collections != null) {
                    val collectionArray = JSONArray()
                    for (collection in collections) {
                        val collectionTracks = JSONArray()
                        // This serialization repeats the one for section tracks and has to stay in
                        // step with it and with parseTrack.
                        for (track in collection.tracks) {
                            collectionTracks.put(
                                JSONObject()
                                    .put("path", track.path)
                                    .put("name", track.name)
                                    .put("folder", track.folder ?: JSONObject.NULL)
                                    .put("size", track.size ?: JSONObject.NULL)
                                    .put("modified", track.modified ?: JSONObject.NULL)
                                    .put("title", track.title ?: JSONObject.NULL)
                                    .put("artist", track.artist ?: JSONObject.NULL)
                                    .put("album", track.album ?: JSONObject.NULL)
                                    .put("genre", track.genre ?: JSONObject.NULL)
                                    .put("year", track.year ?: JSONObject.NULL)
                                    .put("hasCover", track.hasCover)
                            )
                        }
                        collectionArray.put(
                            JSONObject()
                                .put("", collection.id)
                                .put("title", collection.title)
                                .put("subtitle", collection.subtitle ?: JSONObject.NULL)
                                .put("tracks", collectionTracks)
                        )
                    }
                    sectionJson.put("collections", collectionArray)
                }
                array.put(sectionJson)
            }
            // The top-level object holds only the sections array, which is the layout cachedHome
            // expects.
            homeCacheFile(context).writeText(JSONObject().put("sections", array).toString())
        }
    }

    // Обложки кэшируются по файлу на трек, имя — хэш пути.
    private fun coverFile(context: Context, path: String): File =
        File(File(context.cacheDir, "vask-yandex-covers").apply { mkdirs() }, "${path.hashCode().toUInt().toString(16)}.img")

    /**
     * The file name is the path's hashCode read as unsigned hex, so a hashCode of -1 gives
     * "ffffffff.img", and two paths with the same hashCode share one cover file.
     */
    internal fun cachedCover(context: Context, path: String): Bitmap? = runCatching {
        val f = coverFile(context, path)
        // runCatching is inline, so this return exits cachedCover directly when no file exists.
        if (!f.exists()) return null
        val bytes = f.readBytes()
        // Bytes that cannot be decoded make decodeByteArray return null, and read errors also end
        // as null through getOrNull.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /**
     * Replaces any earlier cover for the same path; failures are swallowed, including a cache
     * folder that mkdirs could not create.
     */
    internal fun saveCover(context: Context, path: String, bytes: ByteArray) {
        runCatching { coverFile(context, path).writeBytes(bytes) }
    }

    suspend fun fetchFolderList(baseUrl: String, token: String, dir: String): List<DiskItem> =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchFolderListClosure2(baseUrl, dir, token))

    suspend fun fetchLikedPaths(baseUrl: String, token: String): List<String> =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchLikedPathsClosure2(baseUrl, token))

    suspend fun setLiked(baseUrl: String, token: String, path: String, liked: Boolean): Int =
        withContext(Dispatchers.IO, YandexMusicRepositorySetLikedClosure2(baseUrl, liked, path, token))

    suspend fun recordPlay(baseUrl: String, token: String, path: String): Int =
        withContext(Dispatchers.IO, YandexMusicRepositoryRecordPlayClosure2(baseUrl, token, path))

    suspend fun fetchPlayCount(baseUrl: String, token: String, path: String): Int =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchPlayCountClosure2(baseUrl, path, token))

    suspend fun fetchPlayCounts(baseUrl: String, token: String): Map<String, Int>? =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchPlayCountsClosure2(baseUrl, token))

    suspend fun fetchHome(baseUrl: String, token: String): List<YandexHomeSection> =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchHomeClosure2(baseUrl, token))

    suspend fun fetchDislikedPaths(baseUrl: String, token: String): List<String> =
        withContext(Dispatchers.IO, YandexMusicRepositoryFetchDislikedPathsClosure2(baseUrl, token))

    suspend fun setDisliked(baseUrl: String, token: String, path: String, disliked: Boolean): Int =
        withContext(Dispatchers.IO, YandexMusicRepositorySetDislikedClosure2(baseUrl, disliked, path, token))

    /** A folder listing row. */
    data class DiskItem(val name: String, val path: String, val isDir: Boolean, val size: Long?)

    /**
     * A named group of tracks inside a home section; saveHomeCache writes a section's groups only
     * when its collections list is non-null.
     */
    data class YandexHomeCollection(
        val id: String,
        val title: String,
        val subtitle: String?,
        val tracks: List<YandexTrack>,
    )

    /** Секция главной: её треки и, если есть, коллекции. */
    data class YandexHomeSection(
        val id: String,
        val title: String,
        val mix: Boolean,
        val tracks: List<YandexTrack>,
        val collections: List<YandexHomeCollection>?,
    )
}
