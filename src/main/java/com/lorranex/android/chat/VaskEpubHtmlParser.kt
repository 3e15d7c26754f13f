/*
 * Extracts every zip entry into a cache folder that is wiped on each call, then finds the first
 * .opf entry and reads its manifest and spine. Each spine entry is resolved to a chapter file
 * relative to the OPF's folder, and that file's body markup is cut out by a regex. The bodies are
 * joined inside a fixed styled page. The result's baseUrl points at the shared folder, so a later
 * call deletes the files an earlier result refers to. Any exception, a missing OPF, or no usable
 * chapter yields null.
 */
package com.lorranex.android.chat

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** Reads an EPUB (a zip): extracts it to the cache and joins the XHTML chapter bodies, in spine order,
 *  into one HTML document. Images inside chapters still resolve because their zip-relative paths are
 *  preserved on extraction. */
object VaskEpubHtmlParser {

    /**
     * In the shown code toHtml always sets baseUrl to the extraction folder, ending in "/".
     */
    data class HtmlResult(val html: String, val baseUrl: String?)

    fun toHtml(input: InputStream, context: Context): HtmlResult? {
        return try {
            // Clearing first keeps files from a previously opened book out of this one.
            val dir = File(context.cacheDir, "vask_epub").apply { deleteRecursively(); mkdirs() }

            val entries = mutableListOf<String>()
            ZipInputStream(input).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    if (!e.isDirectory) {
                        val out = File(dir, e.name)
                        // Skip entries whose path would land outside the extraction directory
                        if (out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { zin.copyTo(it) }
                            // Only entries actually written inside dir are recorded, in zip order,
                            // so the .opf lookup never sees a skipped entry.
                            entries.add(e.name)
                        }
                    }
                    zin.closeEntry()
                    e = zin.nextEntry
                }
            }

            // With several .opf files the first in zip order wins.
            val opfPath = entries.firstOrNull { it.endsWith(".opf") } ?: return null
            val (manifest, spine) = parseOpf(File(dir, opfPath).readText())
            // Manifest hrefs are relative to the OPF: "OEBPS/content.opf" gives "OEBPS", so
            // "text/ch1.xhtml" becomes "OEBPS/text/ch1.xhtml"; an OPF at the root gives "" and
            // hrefs stay as they are.
            val baseDir = opfPath.substringBeforeLast('/', "")

            val bodies = spine.mapNotNull { idref ->
                var href = manifest[idref] ?: return@mapNotNull null
                if (baseDir.isNotEmpty()) href = "$baseDir/$href"
                val file = File(dir, href)
                // The href can contain "../", so the same containment check as extraction is
                // applied; files that do not exist are also dropped.
                if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator) || !file.exists()) return@mapNotNull null
                val content = file.readText()
                // The greedy match runs from the first body opening tag to the last </body>; a
                // chapter without one yields null and is dropped.
                Regex("<body[^>]*>(.*)</body>", RegexOption.DOT_MATCHES_ALL).find(content)
                    ?.groupValues?.get(1)
            }
            if (bodies.isEmpty()) return null

            val html = buildString {
                append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                append(
                    "<style>body { font-family: Georgia, serif; font-size: 17px; line-height: 1.6; color: #1c1c1e; background: #fbfaf7; " +
                        "max-width: 660px; margin: 0 auto; padding: 22px 18px 48px; }" +
                        "p { margin: 0 0 13px; text-align: justify; }" +
                        "h1, h2, h3 { line-height: 1.3; }" +
                        "img { max-width: 100%; height: auto; }" +
                        "</style></head><body>"
                )
                append(bodies.joinToString("\n"))
                append("</body></html>")
            }
            // Resources are extracted to disk under dir; serve from there so relative images resolve.
            HtmlResult(html, dir.absolutePath + "/")
        } catch (_: Exception) {
            // Files already extracted stay in the cache folder after a failure.
            null
        }
    }

    /**
     * Collects every element whose local name is item or itemref, wherever it sits, since the
     * parser is namespace-aware. A repeated item id keeps the later href. If parsing fails part
     * way, whatever was gathered so far is returned.
     */
    private fun parseOpf(opfXml: String): Pair<Map<String, String>, List<String>> {
        val manifest = linkedMapOf<String, String>() // id -> href
        val spine = mutableListOf<String>()          // reading order (idrefs)
        return try {
            val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
            val parser = factory.newPullParser()
            parser.setInput(StringReader(opfXml))
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "item" -> {
                            val id = parser.getAttributeValue(null, "id")
                            val href = parser.getAttributeValue(null, "href")
                            if (id != null && href != null) manifest[id] = href
                        }
                        "itemref" -> {
                            parser.getAttributeValue(null, "idref")?.let { spine.add(it) }
                        }
                    }
                }
                event = parser.next()
            }
            manifest to spine
        } catch (_: Exception) { manifest to spine }
    }
}
