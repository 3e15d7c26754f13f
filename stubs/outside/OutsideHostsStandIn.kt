/*
 * A stand-in for the outside HTTPS hosts the app calls by their names: lrclib.net (lyrics),
 * www.youtube.com/oembed (video title and author) and cloud-api.yandex.net (public Yandex Disk
 * folders). One HTTP server on loopback answers from a folder: lyrics from a `<Artist> - <Title>.lrc`
 * or `<Title>.lrc` file, oEmbed from the video of that id among the folder's videos (as the backend
 * stand-in names them), a public Disk folder from the subfolder named by its public key.
 *
 * The setting that reaches it: start() stores the port in the JVM property `vask.outside.port`, and
 * a JVM-wide URL handler for https (installed once) sends those three hosts to
 * http://127.0.0.1:<port>/<host>/<path>; every other https URL keeps Java's own handler.
 */
package stubs.outside

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.URLStreamHandler
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import stubs.backend.MediaLibrary

class OutsideHostsStandIn(private val root: File) {
    private var server: HttpServer? = null
    private val library = MediaLibrary(root)

    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val (status, body, type) = runCatching { answer(exchange) }.getOrElse { Triple(500, it.toString().toByteArray(), "text/plain") }
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) exchange.responseBody.write(body)
            }
        }
        http.start()
        server = http
        System.setProperty(PORT_PROPERTY, http.address.port.toString())
        install()
        return http.address.port
    }

    fun stop() {
        System.clearProperty(PORT_PROPERTY)
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange): Triple<Int, ByteArray, String> {
        val host = exchange.requestURI.rawPath.removePrefix("/").substringBefore('/')
        val path = exchange.requestURI.rawPath.removePrefix("/$host")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val json: JSONObject? = when ("$host$path") {
            "lrclib.net/api/get" -> lyrics(query["track_name"].orEmpty(), query["artist_name"])
            "www.youtube.com/oembed" -> oembed(query["url"].orEmpty())
            "cloud-api.yandex.net/v1/disk/public/resources" -> diskFolder(query["public_key"].orEmpty(), query["path"] ?: "/", query["limit"]?.toIntOrNull() ?: 20)
            "cloud-api.yandex.net/v1/disk/public/resources/download" -> diskFile(query["public_key"].orEmpty(), query["path"].orEmpty())
                ?.let { JSONObject().put("href", "http://127.0.0.1:${server!!.address.port}/disk/${URLEncoder.encode(it.relativeTo(root).invariantSeparatorsPath, "UTF-8")}").put("method", "GET") }
            else -> if (host == "disk") {
                val file = File(root, URLDecoder.decode(path.removePrefix("/"), "UTF-8")).takeIf { it.isFile && it.canonicalPath.startsWith(root.canonicalPath) }
                return if (file == null) Triple(404, ByteArray(0), "text/plain") else Triple(200, file.readBytes(), MediaLibrary.contentType(file.name))
            } else null
        }
        return if (json == null) Triple(404, JSONObject().put("error", "not_found").toString().toByteArray(), "application/json")
        else Triple(200, json.toString().toByteArray(), "application/json")
    }

    private fun lyrics(title: String, artist: String?): JSONObject? {
        val names = listOfNotNull(artist?.let { "$it - $title.lrc" }, "$title.lrc").map { it.lowercase() }
        val file = root.walkTopDown().firstOrNull { it.isFile && it.name.lowercase() in names } ?: return null
        val text = file.readText()
        val synced = Regex("^\\[\\d+:\\d+", RegexOption.MULTILINE).containsMatchIn(text)
        return JSONObject().put("trackName", title).put("artistName", artist)
            .put("syncedLyrics", if (synced) text else null)
            .put("plainLyrics", if (synced) text.lines().joinToString("\n") { it.replace(Regex("\\[[^]]*]"), "") }.trim() else text)
    }

    private fun oembed(url: String): JSONObject? {
        val id = Regex("(?:v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1) ?: return null
        val video = library.videos().firstOrNull { library.videoId(it) == id } ?: return null
        return JSONObject().put("type", "video").put("title", video.nameWithoutExtension).put("author_name", video.parentFile.name)
            .put("thumbnail_url", library.picture(video)?.let { "http://127.0.0.1:${server!!.address.port}/disk/${URLEncoder.encode(it.relativeTo(root).invariantSeparatorsPath, "UTF-8")}" })
    }

    private fun diskFile(key: String, path: String): File? {
        val folder = File(root, key).takeIf { key.isNotBlank() && !key.contains("..") && it.isDirectory } ?: return null
        return File(folder, path.trimStart('/')).takeIf { it.exists() && it.canonicalPath.startsWith(folder.canonicalPath) }
    }

    private fun diskFolder(key: String, path: String, limit: Int): JSONObject? {
        val dir = diskFile(key, path) ?: return null
        val folder = File(root, key)
        fun resource(file: File) = JSONObject().put("name", file.name).put("path", "/" + file.relativeTo(folder).invariantSeparatorsPath)
            .put("type", if (file.isDirectory) "dir" else "file").put("public_key", key)
            .put("modified", Instant.ofEpochMilli(file.lastModified()).toString())
            .put("size", if (file.isFile) file.length() else null).put("mime_type", if (file.isFile) MediaLibrary.contentType(file.name) else null)
        val children = dir.listFiles().orEmpty().sortedBy { it.name }
        return resource(dir).put("_embedded", JSONObject().put("items", JSONArray(children.take(limit).map(::resource)))
            .put("limit", limit).put("offset", 0).put("total", children.size).put("path", resource(dir).getString("path")))
    }

    companion object {
        const val PORT_PROPERTY = "vask.outside.port"
        val HOSTS = setOf("lrclib.net", "www.youtube.com", "cloud-api.yandex.net")

        /** Routes the hosts above to the port in [PORT_PROPERTY] while it is set; once per JVM. */
        @Synchronized
        fun install() {
            if (System.getProperty("vask.outside.installed") != null) return
            // A URL made before the factory keeps Java's own https handler; others are resolved against it.
            val java = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun getDefaultPort() = 443

                    override fun openConnection(u: URL): URLConnection = openConnection(u, null)

                    override fun openConnection(u: URL, proxy: java.net.Proxy?): URLConnection {
                        val port = System.getProperty(PORT_PROPERTY)
                        val target = if (port != null && u.host in HOSTS) URL("http://127.0.0.1:$port/${u.host}${u.file}") else URL(java, u.toString())
                        return if (proxy == null) target.openConnection() else target.openConnection(proxy)
                    }
                }
            }
            System.setProperty("vask.outside.installed", "true")
        }
    }
}
