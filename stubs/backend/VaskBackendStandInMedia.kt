/*
 * The media endpoints of the backend stand-in, computed from the files of one folder given at its
 * start (audio: mp3 wav flac m4a ogg; video: mp4 mkv webm; pictures: png jpg): the Yandex Disk music
 * library (/yandex/public), the music catalogue (/yandex/music), the movies (/yandex/movies), the
 * YouTube proxy (/youtube) and the personal uploads (/library/tracks). Tags come from an ID3v2.3/2.4
 * header, else from the file name; a cover is the embedded picture or a picture beside the file. A
 * video's channel is its folder. Stream links the app hands to players are /media/stream/{ticket},
 * open and seekable, as a signed link of the real services would be. Likes, plays, uploads, watch
 * history and subscriptions are kept in memory per user.
 */
package stubs.backend

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType.DELETE
import io.javalin.http.HandlerType.GET
import io.javalin.http.HandlerType.POST
import io.javalin.http.HandlerType.PUT
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal class MediaLibrary(val root: File?) {
    class Upload(val id: String, val ownerId: String, val blob: VaskBackendStandIn.Blob, val source: String, val createdAt: String, val attachmentId: String? = null)

    val liked = HashMap<String, LinkedHashSet<String>>()
    val disliked = HashMap<String, LinkedHashSet<String>>()
    /** (user, path) in the order played. */
    val plays = mutableListOf<Pair<String, String>>()
    /** Open stream links: a file, or the bytes of a cover. */
    val tickets = ConcurrentHashMap<String, Any>()
    val uploads = LinkedHashMap<String, Upload>()
    val youtubeLinked = HashSet<String>()
    val progress = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val subscriptions = HashMap<String, LinkedHashMap<String, JSONObject>>()

    fun files(): List<File> = root?.walkTopDown()?.filter { it.isFile }?.sortedBy { it.path }?.toList().orEmpty()
    fun audio() = files().filter { it.extension.lowercase() in AUDIO }
    fun videos() = files().filter { it.extension.lowercase() in VIDEO }
    fun pathOf(file: File): String = "/" + file.relativeTo(root!!).invariantSeparatorsPath

    /** The file at a library path; null outside the folder or when missing. */
    fun file(path: String?): File? {
        val base = root?.canonicalFile ?: return null
        val file = File(base, (path ?: return null).trimStart('/')).canonicalFile
        return file.takeIf { it.exists() && (it == base || it.path.startsWith(base.path + File.separator)) }
    }

    /** A picture beside [file] with its base name, else (for audio) the first picture of its folder. */
    fun picture(file: File): File? {
        val pictures = file.parentFile.listFiles().orEmpty().filter { it.extension.lowercase() in PICTURE }.sortedBy { it.name }
        return pictures.firstOrNull { it.nameWithoutExtension == file.nameWithoutExtension }
            ?: pictures.firstOrNull().takeIf { file.extension.lowercase() in AUDIO }
    }

    fun cover(file: File): ByteArray? = file.inputStream().use { id3(it).second } ?: picture(file)?.readBytes()

    fun videoId(file: File): String = hash(pathOf(file)).take(11)
    fun channelId(name: String): String = "UC" + hash(name).take(22)

    companion object {
        val AUDIO = setOf("mp3", "wav", "flac", "m4a", "ogg")
        val VIDEO = setOf("mp4", "mkv", "webm")
        val PICTURE = setOf("png", "jpg", "jpeg")

        fun hash(text: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

        fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
            "mp3" -> "audio/mpeg"; "wav" -> "audio/wav"; "flac" -> "audio/flac"; "m4a" -> "audio/mp4"; "ogg" -> "audio/ogg"
            "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; else -> "application/octet-stream"
        }

        /** The text frames and the embedded picture of an ID3v2.3/2.4 tag at the start of [input]. */
        fun id3(input: InputStream): Pair<Map<String, String>, ByteArray?> {
            val head = input.readNBytes(10)
            if (head.size < 10 || String(head, 0, 3, Charsets.ISO_8859_1) != "ID3") return emptyMap<String, String>() to null
            val v4 = head[3].toInt() >= 4
            // Unlike the ID3v2 standard, the flags byte of the header (head[5]) is never read, so
            // an extended header or unsynchronisation is not handled. An extended header's size
            // begins with a zero byte, which is not a letter or digit, so such a tag yields no
            // text frames and no picture here.
            val tag = input.readNBytes(syncsafe(head, 6))
            val text = HashMap<String, String>()
            var cover: ByteArray? = null
            var at = 0
            while (at + 10 <= tag.size && tag[at].toInt().toChar().isLetterOrDigit()) {
                val id = String(tag, at, 4, Charsets.ISO_8859_1)
                val size = if (v4) syncsafe(tag, at + 4) else int32(tag, at + 4)
                val body = tag.copyOfRange(at + 10, minOf(tag.size, at + 10 + size))
                at += 10 + size
                if (body.isEmpty()) continue
                if (id == "APIC") cover = apicPicture(body)
                else if (id.startsWith("T")) text[id] = String(body, 1, body.size - 1, charset(body[0].toInt())).trim('\u0000', ' ')
            }
            return text to cover
        }

        /** Length of a PCM WAV file from its canonical header; null for other files. */
        fun wavDurationMs(head: ByteArray): Long? {
            if (head.size < 44 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE" || String(head, 36, 4) != "data") return null
            val byteRate = le32(head, 28).takeIf { it > 0 } ?: return null
            return le32(head, 40) * 1000 / byteRate
        }

        private fun apicPicture(body: ByteArray): ByteArray? {
            val mimeEnd = (1 until body.size).firstOrNull { body[it].toInt() == 0 } ?: return null
            val wide = body[0].toInt() == 1 || body[0].toInt() == 2
            var i = mimeEnd + 2
            while (i < body.size && !(body[i].toInt() == 0 && (!wide || body.getOrElse(i + 1) { 0 }.toInt() == 0))) i += if (wide) 2 else 1
            return body.copyOfRange(minOf(body.size, i + if (wide) 2 else 1), body.size).takeIf { it.isNotEmpty() }
        }

        private fun charset(encoding: Int) = when (encoding) {
            1 -> Charsets.UTF_16; 2 -> Charsets.UTF_16BE; 3 -> Charsets.UTF_8; else -> Charsets.ISO_8859_1
        }

        private fun syncsafe(b: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 7) or (b[at + i].toInt() and 0x7f) }
        private fun int32(b: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (b[at + i].toInt() and 0xff) }
        private fun le32(b: ByteArray, at: Int) = (3 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[at + i].toLong() and 0xff) }
    }
}

internal fun VaskBackendStandIn.mediaRoutes(app: Javalin) {
    val lib = media
    fun notFound(): Nothing = throw VaskBackendStandIn.Fail(404, "not_found")
    fun VaskBackendStandIn.Req.base() = "http://" + ctx.host()
    fun VaskBackendStandIn.Req.libraryFile(audioOnly: Boolean = true): File =
        lib.file(query("path"))?.takeIf { it.isFile && (!audioOnly || it.extension.lowercase() in MediaLibrary.AUDIO) } ?: notFound()
    fun ticket(source: Any): String = newId().also { lib.tickets[it] = source }
    fun mine(map: HashMap<String, LinkedHashSet<String>>, user: String) = map.getOrPut(user) { LinkedHashSet() }
    fun counts(values: List<String?>) = JSONArray(
        values.filterNotNull().filter { it.isNotBlank() }.groupingBy { it }.eachCount().toSortedMap()
            .map { (name, count) -> JSONObject().put("name", name).put("count", count) },
    )

    fun track(file: File): JSONObject {
        val (tags, embedded) = file.inputStream().use { MediaLibrary.id3(it) }
        val path = lib.pathOf(file)
        val segments = path.trim('/').split('/')
        return JSONObject().put("path", path).put("name", file.name)
            .put("folder", segments.getOrNull(segments.size - 2)).put("rootFolder", segments.first().takeIf { segments.size > 1 })
            .put("size", file.length()).put("modified", Instant.ofEpochMilli(file.lastModified()).toString())
            .put("title", tags["TIT2"] ?: file.nameWithoutExtension).put("artist", tags["TPE1"]).put("album", tags["TALB"])
            .put("genre", tags["TCON"]).put("year", (tags["TYER"] ?: tags["TDRC"])?.take(4))
            .put("hasCover", embedded != null || lib.picture(file) != null)
    }

    fun playsOf(user: String) = lib.plays.filter { it.first == user }.map { it.second }
    fun recents(user: String) = playsOf(user).asReversed().distinct().mapNotNull { lib.file(it) }.take(20)

    // ---------- The music library ----------

    app.on(GET, "/yandex/public/library") {
        val songs = lib.audio().map(::track)
        fun field(name: String) = songs.map { it.optString(name).ifEmpty { null } }
        JSONObject().put("songs", JSONArray(songs)).put("playlists", counts(field("folder"))).put("genres", counts(field("genre")))
            .put("years", counts(field("year"))).put("artists", counts(field("artist")))
            .put("recents", JSONArray(recents(me.id).map(::track)))
    }
    app.on(GET, "/yandex/public/list") {
        val dir = lib.file(query("path") ?: "/")?.takeIf { it.isDirectory } ?: notFound()
        val items = dir.listFiles().orEmpty().sortedBy { it.name }.map {
            JSONObject().put("name", it.name).put("path", lib.pathOf(it)).put("type", if (it.isDirectory) "dir" else "file")
                .put("size", if (it.isFile) it.length() else null)
        }
        JSONObject().put("items", JSONArray(items))
    }
    app.on(GET, "/yandex/public/href") { JSONObject().put("href", base() + "/media/stream/" + ticket(libraryFile())) }
    app.on(GET, "/yandex/public/play-url") { JSONObject().put("url", "/media/stream/" + ticket(libraryFile())) }
    app.on(GET, "/yandex/public/download") {
        val file = libraryFile()
        VaskBackendStandIn.Blob(file.readBytes(), MediaLibrary.contentType(file.name), file.name)
    }
    app.on(GET, "/yandex/public/cover") {
        val bytes = lib.cover(libraryFile()) ?: notFound()
        VaskBackendStandIn.Blob(bytes, if (bytes.take(4) == listOf<Byte>(-119, 80, 78, 71)) "image/png" else "image/jpeg")
    }
    for ((route, map) in listOf("liked" to lib.liked, "disliked" to lib.disliked)) {
        app.on(GET, "/yandex/public/$route") { JSONObject().put("paths", JSONArray(mine(map, me.id).toList())) }
        app.on(POST, "/yandex/public/$route") {
            val path = lib.pathOf(lib.file(body.optString("path"))?.takeIf { it.isFile } ?: notFound())
            mine(map, me.id).add(path)
            JSONObject().put("paths", JSONArray(mine(map, me.id).toList()))
        }
        app.on(DELETE, "/yandex/public/$route") {
            mine(map, me.id).remove(query("path") ?: throw VaskBackendStandIn.Fail(400, "path_required"))
            JSONObject().put("paths", JSONArray(mine(map, me.id).toList()))
        }
    }
    app.on(POST, "/yandex/public/plays") {
        val path = lib.pathOf(lib.file(body.optString("path"))?.takeIf { it.isFile } ?: notFound())
        lib.plays += me.id to path
        JSONObject().put("playCount", playsOf(me.id).count { it == path })
    }
    app.on(GET, "/yandex/public/play-count") {
        val path = lib.pathOf(libraryFile())
        JSONObject().put("playCount", playsOf(me.id).count { it == path })
    }
    app.on(GET, "/yandex/public/play-counts") { JSONObject().put("counts", JSONObject(playsOf(me.id).groupingBy { it }.eachCount())) }
    app.on(GET, "/yandex/public/home") {
        val audio = lib.audio()
        val hidden = mine(lib.disliked, me.id)
        val shown = audio.filter { lib.pathOf(it) !in hidden }
        val played = playsOf(me.id).groupingBy { it }.eachCount()
        val sections = JSONArray()
        fun section(title: String, files: List<File>, mix: Boolean = false, collections: JSONArray? = null) {
            if (files.isNotEmpty() || collections != null) {
                // A section's and a collection's id go under the key the app reads them from.
                sections.put(JSONObject().put("", title.lowercase().replace(' ', '-')).put("title", title).put("mix", mix).put("tracks", JSONArray(files.map(::track))).put("collections", collections))
            }
        }
        section("Recently played", recents(me.id))
        section("Most played", shown.filter { played.containsKey(lib.pathOf(it)) }.sortedByDescending { played[lib.pathOf(it)] }.take(10))
        section("New", shown.sortedByDescending { it.lastModified() }.take(10))
        val folders = shown.groupBy { it.parentFile }.filterKeys { it != lib.root }
        if (folders.isNotEmpty()) {
            section("Folders", emptyList(), mix = true, collections = JSONArray(folders.map { (dir, files) ->
                JSONObject().put("", lib.pathOf(dir)).put("title", dir.name).put("subtitle", "${files.size} tracks").put("tracks", JSONArray(files.map(::track)))
            }))
        }
        JSONObject().put("sections", sections)
    }

    // ---------- The music catalogue ----------

    app.on(GET, "/yandex/music/search") {
        val q = query("q")?.trim()?.lowercase() ?: throw VaskBackendStandIn.Fail(400, "query_required")
        val found = lib.audio().map { it to track(it) }.filter { (_, t) ->
            listOf("title", "artist", "album").any { t.optString(it).lowercase().contains(q) }
        }
        JSONObject().put("preview", false).put("tracks", JSONArray(found.map { (file, t) ->
            // The track id goes under the key the app reads it from.
            JSONObject().put("", t.getString("path")).put("title", t.getString("title")).put("artists", t.optString("artist"))
                .put("album", t.optString("album").ifEmpty { null })
                .put("durationSec", file.inputStream().use { MediaLibrary.wavDurationMs(it.readNBytes(44)) }?.div(1000))
                .put("coverUrl", lib.cover(file)?.let { base() + "/media/stream/" + ticket(it) })
        }))
    }
    app.on(GET, "/yandex/music/stream-url") {
        val file = lib.file(query("trackId"))?.takeIf { it.isFile && it.extension.lowercase() in MediaLibrary.AUDIO } ?: notFound()
        JSONObject().put("url", base() + "/media/stream/" + ticket(file)).put("preview", false)
    }

    // ---------- Movies ----------

    fun movieKey(file: File) = file.name
    app.on(GET, "/yandex/movies/cards") {
        JSONObject().put("cards", JSONArray(lib.videos().map { file ->
            val year = Regex("\\((\\d{4})\\)").find(file.nameWithoutExtension)
            JSONObject().put("key", movieKey(file)).put("year", year?.groupValues?.get(1))
                .put("displayName", file.nameWithoutExtension.replace(year?.value ?: "\u0000", "").trim())
                .put("posterUrl", lib.picture(file)?.let { "/yandex/movies/poster/" + URLEncoder.encode(movieKey(file), "UTF-8").replace("+", "%20") })
        }))
    }
    app.on(GET, "/yandex/movies/poster/{key}") {
        val picture = lib.videos().firstOrNull { movieKey(it) == path("key") }?.let(lib::picture) ?: notFound()
        VaskBackendStandIn.Blob(picture.readBytes(), MediaLibrary.contentType(picture.name))
    }
    app.on(GET, "/yandex/movies/stream-url") {
        // A path of a public Disk folder is looked up in the folder named by its key.
        val path = query("path") ?: throw VaskBackendStandIn.Fail(400, "path_required")
        val file = (query("key")?.let { lib.file("/$it/${path.trimStart('/')}") } ?: lib.file(path))?.takeIf { it.isFile } ?: notFound()
        JSONObject().put("url", "/media/stream/" + ticket(file))
    }

    // ---------- YouTube ----------

    fun video(file: File, base: String): JSONObject = JSONObject().put("videoId", lib.videoId(file)).put("title", file.nameWithoutExtension)
        .put("author", file.parentFile.name).put("channelId", lib.channelId(file.parentFile.name))
        .put("thumbnail", lib.picture(file)?.let { base + "/media/stream/" + ticket(it) })
    fun videoById(id: String?) = lib.videos().firstOrNull { lib.videoId(it) == id } ?: notFound()
    fun channel(name: String) = JSONObject().put("channelId", lib.channelId(name)).put("title", name).put("handle", "@" + name.filter { it.isLetterOrDigit() })

    app.on(GET, "/youtube/session") { JSONObject().put("linked", me.id in lib.youtubeLinked) }
    app.on(POST, "/youtube/cookies") {
        if (body.optString("cookies").contains('=')) lib.youtubeLinked += me.id else throw VaskBackendStandIn.Fail(400, "cookies_required")
        JSONObject().put("linked", true)
    }
    app.on(DELETE, "/youtube/cookies") { lib.youtubeLinked -= me.id; JSONObject().put("linked", false) }
    app.on(GET, "/youtube/search") {
        val q = query("q")?.lowercase() ?: throw VaskBackendStandIn.Fail(400, "query_required")
        JSONObject().put("items", JSONArray(lib.videos().filter { "${it.nameWithoutExtension} ${it.parentFile.name}".lowercase().contains(q) }.map { video(it, base()) }))
    }
    app.on(GET, "/youtube/video") {
        val file = videoById(query("id"))
        // On YouTube, itag 18 is always an MP4 stream. Here it is the only format offered, and its
        // mimeType follows the file's extension, so an mkv or webm file is also listed under 18.
        video(file, base()).put("uploadDate", Instant.ofEpochMilli(file.lastModified()).toString().take(10))
            .put("formats", JSONArray().put(JSONObject().put("itag", "18").put("mimeType", MediaLibrary.contentType(file.name)).put("hasAudio", true).put("hasVideo", true)))
            .put("related", JSONArray(file.parentFile.listFiles().orEmpty().filter { it != file && it.extension.lowercase() in MediaLibrary.VIDEO }.map { video(it, base()) }))
    }
    app.on(GET, "/youtube/stream-url") {
        val file = videoById(query("id"))
        if (query("itag") != "18") notFound()
        JSONObject().put("url", "/media/stream/" + ticket(file))
    }
    app.on(GET, "/youtube/progress") {
        JSONObject().put("items", JSONArray(lib.progress[me.id].orEmpty().values.sortedByDescending { it.getString("updatedAt") }))
    }
    app.on(PUT, "/youtube/progress") {
        val id = body.optString("videoId").ifBlank { throw VaskBackendStandIn.Fail(400, "video_id_required") }
        val entry = JSONObject(body.toString()).put("updatedAt", now())
        lib.videos().firstOrNull { lib.videoId(it) == id }?.let(lib::picture)?.let { entry.put("thumbnail", base() + "/media/stream/" + ticket(it)) }
        lib.progress.getOrPut(me.id) { LinkedHashMap() }[id] = entry
        JSONObject().put("item", entry)
    }
    app.on(DELETE, "/youtube/progress") { lib.progress.remove(me.id); JSONObject() }
    app.on(DELETE, "/youtube/progress/{videoId}") { lib.progress[me.id]?.remove(path("videoId")); JSONObject() }
    app.on(GET, "/youtube/subscriptions") { JSONObject().put("items", JSONArray(lib.subscriptions[me.id].orEmpty().values.toList())) }
    app.on(POST, "/youtube/subscriptions") {
        val id = body.optString("channelId").ifBlank { throw VaskBackendStandIn.Fail(400, "channel_id_required") }
        lib.subscriptions.getOrPut(me.id) { LinkedHashMap() }[id] = JSONObject(body.toString())
        JSONObject().put("items", JSONArray(lib.subscriptions[me.id]!!.values.toList()))
    }
    app.on(DELETE, "/youtube/subscriptions/{channelId}") { lib.subscriptions[me.id]?.remove(path("channelId")); JSONObject() }
    app.on(POST, "/youtube/subscriptions/resolve") {
        val q = body.optString("query").trim().substringAfterLast('/').removePrefix("@").lowercase()
        if (q.isEmpty()) throw VaskBackendStandIn.Fail(400, "query_required")
        val names = lib.videos().map { it.parentFile.name }.distinct()
        JSONObject().put("items", JSONArray(names.map(::channel).filter {
            it.getString("title").lowercase().contains(q) || it.getString("handle").lowercase() == "@$q" || it.getString("channelId").lowercase() == q
        }))
    }
    app.on(GET, "/youtube/subscriptions/feed") {
        val subscribed = lib.subscriptions[me.id].orEmpty().keys
        JSONObject().put("items", JSONArray(lib.videos().filter { lib.channelId(it.parentFile.name) in subscribed }
            .sortedByDescending { it.lastModified() }.map { video(it, base()) }))
    }

    // ---------- Personal uploads ----------

    fun upload(u: MediaLibrary.Upload): JSONObject {
        val (tags, cover) = MediaLibrary.id3(ByteArrayInputStream(u.blob.bytes))
        val name = u.blob.fileName ?: "track"
        // The track id goes under the key the app reads it from.
        return JSONObject().put("", u.id).put("title", tags["TIT2"] ?: name.substringBeforeLast('.')).put("artist", tags["TPE1"])
            .put("album", tags["TALB"]).put("durationMs", MediaLibrary.wavDurationMs(u.blob.bytes.copyOf(minOf(44, u.blob.bytes.size))) ?: 0L)
            .put("fileName", name).put("contentType", u.blob.contentType).put("source", u.source).put("createdAt", u.createdAt)
            .put("coverUrl", cover?.let { "library/tracks/${u.id}/cover" })
    }
    fun myUpload(id: String, owner: String) = lib.uploads[id]?.takeIf { it.ownerId == owner } ?: notFound()

    app.on(GET, "/library/tracks") { JSONObject().put("tracks", JSONArray(lib.uploads.values.filter { it.ownerId == me.id }.map(::upload))) }
    app.on(POST, "/library/tracks") {
        val blob = upload()
        if (!blob.contentType.startsWith("audio/")) throw VaskBackendStandIn.Fail(415, "unsupported_media_type")
        val track = MediaLibrary.Upload(newId(), me.id, blob, "upload", now())
        lib.uploads[track.id] = track
        JSONObject().put("track", upload(track))
    }
    app.on(GET, "/library/tracks/{id}/download") { myUpload(path("id"), me.id).blob }
    app.on(GET, "/library/tracks/{id}/cover") {
        val cover = MediaLibrary.id3(ByteArrayInputStream(myUpload(path("id"), me.id).blob.bytes)).second ?: notFound()
        VaskBackendStandIn.Blob(cover, "image/jpeg")
    }
    app.on(DELETE, "/library/tracks/{id}") { lib.uploads.remove(myUpload(path("id"), me.id).id); JSONObject() }
    app.on(POST, "/library/tracks/import") {
        val taken = lib.uploads.values.filter { it.ownerId == me.id }.mapNotNull { it.attachmentId }.toSet()
        val audio = messages.values.filter { !it.group && me.id in chats[it.conversationId]?.userIds.orEmpty() && it.deletedAt == null }
            .mapNotNull { it.attachment }.filter { it.blob.contentType.startsWith("audio/") && it.id !in taken }
        audio.forEach { val id = newId(); lib.uploads[id] = MediaLibrary.Upload(id, me.id, it.blob, "chat", now(), it.id) }
        JSONObject().put("imported", audio.size)
    }

    // ---------- Stream links ----------

    app.get("/media/stream/{ticket}") { ctx: Context ->
        when (val source = lib.tickets[ctx.pathParam("ticket")]) {
            is File -> ctx.writeSeekableStream(source.inputStream(), MediaLibrary.contentType(source.name), source.length())
            is ByteArray -> ctx.contentType(if (source.take(4) == listOf<Byte>(-119, 80, 78, 71)) "image/png" else "image/jpeg").result(source)
            else -> ctx.status(404).result("")
        }
    }
}
