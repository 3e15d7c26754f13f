/*
 * Converts a DOCX stream into a self-contained, styled HTML page, or returns null when the archive
 * has no word/document.xml or anything throws. The zip is scanned for the main document part,
 * which is then walked once with a pull parser. Per-paragraph state (text buffer and heading
 * level) is reset at each paragraph start and flushed into the body at its end. The body is
 * finally wrapped in a fixed page with inline CSS.
 */
package com.lorranex.android.chat

import java.io.InputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Minimal DOCX → HTML parser that reads word/document.xml directly.
 * Handles paragraphs and heading styles only.
 */
internal object VaskDocxHtmlParser {
    fun toHtml(input: InputStream): String? = try {
        // Read the word/document.xml entry as a string
        val xmlString = ZipInputStream(input).use { zis ->
            var text: String? = null
            // Every entry is walked, so if the document part appears more than once the last copy
            // wins; the elvis after the block turns a missing part into a null result.
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.name == "word/document.xml") text = zis.readBytes().let { String(it, Charsets.UTF_8) }
                zis.closeEntry()
            }
            text
        } ?: return null

        val factory = XmlPullParserFactory.newInstance()
        // With namespaces on, parser.name yields local names, so prefixed elements such as w:p and
        // w:pStyle match "p" and "pStyle" below.
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xmlString))

        val body = StringBuilder()
        var inParagraph = false
        var headingLevel = 0
        var textBuffer = StringBuilder()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "p" -> { inParagraph = true; textBuffer = StringBuilder(); headingLevel = 0 }
                        "pStyle" -> {
                            val styleVal = parser.getAttributeValue(null, "val") ?: ""
                            if (styleVal.startsWith("Heading") || styleVal.startsWith("Title")) {
                                // Heading2 gives 2 and Heading7 is clamped to 3. Title, or a bare
                                // Heading, has no number and becomes 1. Any other style leaves the
                                // level at 0, which means a normal paragraph.
                                val n = styleVal.removePrefix("Heading").toIntOrNull()
                                headingLevel = if (n != null) n.coerceIn(1, 3) else 1
                            }
                        }
                    }
                }
                // Text outside a paragraph, such as whitespace between elements, is ignored; text
                // pieces inside one are concatenated without separators.
                XmlPullParser.TEXT -> if (inParagraph) textBuffer.append(parser.text ?: "")
                XmlPullParser.END_TAG -> {
                    if (parser.name == "p") {
                        val text = textBuffer.toString().trim()
                        // A paragraph that is empty after trimming produces no element, so blank
                        // lines in the document vanish from the output.
                        if (text.isNotEmpty()) {
                            if (headingLevel > 0) body.append("<h$headingLevel>${htmlEscape(text)}</h$headingLevel>\n")
                            else body.append("<p>${htmlEscape(text)}</p>\n")
                        }
                        inParagraph = false
                    }
                }
            }
            event = parser.next()
        }

        buildString {
            append("<html><head>")
            append("""<meta name="viewport" content="width=device-width, initial-scale=1">""")
            append("<style>")
            append("body { font-family: Georgia, serif; font-size: 17px; line-height: 1.6; color: #1c1c1e; background: #fbfaf7; max-width: 660px; margin: 0 auto; padding: 22px 18px 48px; }")
            append("p { margin: 0 0 13px; text-align: justify; }")
            append("h1 { font-size: 24px; margin: 26px 0 10px; }")
            append("h2 { font-size: 21px; margin: 22px 0 8px; }")
            append("h3 { font-size: 18px; margin: 18px 0 6px; }")
            append("</style></head><body>")
            append(body)
            append("</body></html>")
        }
    } catch (e: Exception) {
        // Any I/O, zip or XML parsing failure yields null rather than a partial page.
        null
    }
}
