/*
 * Feeds hand-made e-books through the EPUB, FB2 and MOBI parsers and checks the HTML they produce,
 * as well as the inputs each one rejects with null. The EPUBs are zipped in memory, the FB2 is
 * encoded in windows-1251, and the MOBI is laid out byte by byte with big-endian fields.
 */
package com.lorranex.android.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookHtmlParsersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * use closes the ZipOutputStream before toByteArray is read, so the archive's closing records
     * are already in the bytes.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun epubChaptersJoinInSpineOrder() {
        // The spine lists b before a and names an idref that has no manifest item, which the
        // parser skips.
        val opf = """<package xmlns="http://www.idpf.org/2007/opf"><manifest>
            <item id="a" href="one.xhtml" media-type="application/xhtml+xml"/><item id="b" href="two.xhtml" media-type="application/xhtml+xml"/>
            </manifest><spine><itemref idref="b"/><itemref idref="a"/><itemref idref="missing"/></spine></package>"""
        val epub = zip(
            "META-INF/container.xml" to "<container/>",
            "OEBPS/content.opf" to opf,
            "OEBPS/one.xhtml" to "<html><body><p>First</p></body></html>",
            "OEBPS/two.xhtml" to "<html><body class=\"c\"><h1>Second</h1></body></html>",
        )
        val result = VaskEpubHtmlParser.toHtml(epub.inputStream(), context)!!
        // Chapters join in spine order with a newline between them, and the chapter's body class
        // is not carried over.
        assertTrue(result.html.contains("<body><h1>Second</h1>\n<p>First</p></body></html>"))
        assertTrue(result.baseUrl!!.endsWith("vask_epub/"))
        // An archive without a package file gives null rather than empty HTML.
        assertNull(VaskEpubHtmlParser.toHtml(zip("a.txt" to "no package file").inputStream(), context))
    }

    @Test
    fun fb2KeepsItsEncodingTitlesAnnotationAndInlineText() {
        val fb2 = """<?xml version="1.0" encoding="windows-1251"?>
            <FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"><description><title-info><book-title>Книга</book-title>
            <annotation><p>First.</p><p>Second.</p></annotation></title-info></description>
            <body><section><title><p>Глава 1</p></title><p>Before <emphasis>middle</emphasis> after.</p></section></body></FictionBook>"""
        // The bytes are windows-1251, so the Cyrillic survives only if the parser decodes by the
        // XML declaration.
        val html = VaskFB2HtmlParser.toHtml(fb2.toByteArray(charset("windows-1251")).inputStream())!!
        assertTrue(html, html.contains("<h1>Книга</h1>"))
        // Annotation paragraphs merge into one div, separated by a space.
        assertTrue(html, html.contains("<div class=\"annotation\">First. Second.</div>"))
        assertTrue(html, html.contains("<h3>Глава 1</h3>"))
        // Emphasis is flattened into the paragraph's plain text.
        assertTrue(html, html.contains("<p>Before middle after.</p>"))
    }

    @Test
    fun mobiTextRecordsBecomeHtmlWithPageBreaks() {
        val text = "<p>Hello</p><mbp:pagebreak/><p>Мир</p>".toByteArray()
        val recordCount = 3
        // Three records, each with a 4-byte offset at 78 + i·8. Record 0 starts right after that
        // table, at 78 + 24 = 102, and the text starts at 402.
        val record0At = 78 + recordCount * 8
        val textAt = record0At + 300
        val book = ByteArray(textAt + text.size + 4)
        // Writes value big-endian in size bytes, most significant byte first. For example, be(76,
        // 3, 2) stores 0x00 and then 0x03.
        fun be(offset: Int, value: Int, size: Int) = repeat(size) { book[offset + it] = (value shr (8 * (size - 1 - it))).toByte() }
        be(76, recordCount, 2)
        // The third offset marks where the text record ends.
        listOf(record0At, textAt, textAt + text.size).forEachIndexed { i, at -> be(78 + i * 8, at, 4) }
        be(record0At, 1, 2) // no compression
        be(record0At + 8, 1, 2) // one text record
        "MOBI".toByteArray().copyInto(book, record0At + 16)
        be(record0At + 28, 65001, 4)
        be(record0At + 36, 6, 4)
        be(record0At + 108, -1, 4)
        text.copyInto(book, textAt)

        val html = VaskMobiHtmlParser.toHtml(book.inputStream())!!
        assertTrue(html.startsWith("<html><head><meta name=\"viewport\""))
        // The page-break tag becomes an hr with class pagebreak.
        assertTrue(html.endsWith("<body><p>Hello</p><hr class=\"pagebreak\"/><p>Мир</p></body></html>"))
        be(record0At + 12, 1, 2) // encrypted
        assertNull(VaskMobiHtmlParser.toHtml(book.inputStream()))
        // 40 bytes end before the record table at 78, so parsing gives null.
        assertEquals(null, VaskMobiHtmlParser.toHtml(ByteArray(40).inputStream()))
    }
}
