/*
 * Turns an FB2 XML book into one styled HTML page in a single pull-parser pass. A stack of open
 * tags and one shared text buffer decide where text goes. The buffer is replaced when certain
 * elements start and is read, trimmed, at their end tags. Title, author and annotation are taken
 * from title-info. Paragraphs, subtitles, titles and empty lines become body HTML, then everything
 * is wrapped under an h1. Any parse failure returns null.
 */
package com.lorranex.android.chat

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** Renders an FB2 book to a single self-contained HTML document.
 *  Body paragraphs render as <p>, titles as headings, <empty-line/> becomes <hr/>. */
object VaskFB2HtmlParser {

    fun toHtml(input: InputStream): String? = try {
        val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
        val parser = factory.newPullParser()
        // A null charset lets the parser take the encoding from the XML declaration.
        parser.setInput(input, null)

        var title = ""
        var annotationParts = ""
        val authorParts = mutableListOf<String>()
        val body = StringBuilder()
        // Text events append here whatever element is open, so the buffer holds everything since
        // its last replacement.
        var currentText = StringBuilder()
        var inTitleInfo = false
        // The closing tag is still on the stack while its END_TAG branch runs. It is removed only
        // at the end, so contains checks there include the tag itself.
        val tagStack = mutableListOf<String>()
        // Paragraphs inside a title or the book's annotation gather into one buffer.
        fun gathersParagraphs() = tagStack.contains("title") || (inTitleInfo && tagStack.contains("annotation"))

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name
                    tagStack.add(tag)
                    when (tag) {
                        "book-title" -> currentText = StringBuilder()
                        "title-info" -> { inTitleInfo = true }
                        "first-name", "middle-name", "last-name", "nickname" -> currentText = StringBuilder()
                        "p", "subtitle" -> if (!gathersParagraphs())
                            // Inside a title or the title-info annotation the buffer is not
                            // replaced, so every paragraph's text accumulates.
                            currentText = StringBuilder()
                        "title", "annotation" -> currentText = StringBuilder()
                    }
                }
                XmlPullParser.TEXT -> currentText.append(parser.text ?: "")
                XmlPullParser.END_TAG -> {
                    val tag = parser.name
                    // Trimming drops the whitespace text between elements.
                    val text = currentText.toString().trim()
                    when (tag) {
                        "book-title" -> { if (inTitleInfo) title = text }
                        "annotation" -> { if (inTitleInfo) annotationParts = text }
                        "title-info" -> { inTitleInfo = false }
                        "first-name", "middle-name", "last-name", "nickname" -> {
                            // Every name element inside title-info is added, whatever its parent,
                            // and the parts are later joined with spaces: "Ivan" and "Petrov" give
                            // "Ivan Petrov".
                            if (inTitleInfo && text.isNotEmpty()) authorParts.add(text)
                        }
                        "p" -> {
                            // Inside a title, two paragraphs "Chapter 1" and "The Start" become
                            // "Chapter 1 The Start " here, trimmed at the title's end. A space
                            // also separates annotation paragraphs.
                            if (!inTitleInfo && !tagStack.contains("title") && text.isNotEmpty())
                                body.append("<p>${htmlEscape(text)}</p>\n")
                            else currentText.append(' ')
                        }
                        "subtitle" -> {
                            // A subtitle inside a title is not emitted; its text stays in the
                            // gathered buffer.
                            if (!tagStack.contains("title") && text.isNotEmpty())
                                body.append("<p class=\"subtitle\">${htmlEscape(text)}</p>\n")
                        }
                        "title" -> {
                            // The buffer is not reset inside a title, so the text of all its p
                            // children remains here.
                            if (text.isNotEmpty()) {
                                // h3 inside a section, h2 at book level
                                val level = if (tagStack.contains("section")) "h3" else "h2"
                                // Any section anywhere on the stack selects h3.
                                body.append("<$level>${htmlEscape(text)}</$level>\n")
                            }
                        }
                        "empty-line" -> body.append("<hr/>\n")
                    }
                    // Resetting after each paragraph keeps text from one element leaking into the
                    // next; inline end tags and paragraphs inside a title or annotation keep gathering.
                    if ((tag == "p" || tag == "subtitle") && !gathersParagraphs())
                        currentText = StringBuilder()
                    tagStack.removeAt(tagStack.size - 1)
                }
            }
            event = parser.next()
        }

        val author = authorParts.joinToString(" ")
        val annotationHtml = if (annotationParts.isEmpty()) "" else
            "<div class=\"annotation\">${htmlEscape(annotationParts)}</div>\n"

        buildString {
            append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            append("<style>")
            append("body { font-family: Georgia, serif; font-size: 17px; line-height: 1.6; color: #1c1c1e; background: #fbfaf7; max-width: 660px; margin: 0 auto; padding: 22px 18px 48px; }")
            append("h1 { font-size: 26px; line-height: 1.3; margin: 0 0 6px; }")
            append(".author { color: #6b6b70; font-size: 16px; margin: 0 0 18px; }")
            append(".annotation { color: #444; font-size: 15px; border-left: 3px solid #d8d4cc; padding-left: 12px; margin: 18px 0; }")
            append("h2 { font-size: 22px; margin: 30px 0 10px; }")
            append("h3 { font-size: 19px; margin: 24px 0 8px; }")
            append("p { margin: 0 0 13px; text-align: justify; }")
            append("p.subtitle { font-style: italic; color: #444; }")
            append("hr { border: none; border-top: 1px solid #dcd8d0; margin: 20px 0; }")
            append("</style></head><body>")
            // An empty or missing book-title falls back to "Book".
            append("<h1>${htmlEscape(if (title.isEmpty()) "Book" else title)}</h1>\n")
            if (author.isNotEmpty()) append("<p class=\"author\">${htmlEscape(author)}</p>\n")
            append(annotationHtml)
            // Body text was already passed through htmlEscape as each element was added.
            append(body)
            append("</body></html>")
        }
    } catch (_: Exception) {
        null
    }
}
