/*
 * Tests private parsers of VaskMediaPlayerController through reflection, calling them on the
 * VaskMediaPlayerController value itself and reading private fields of what they return. Byte
 * input is built by hand from small builders that concatenate strings, single bytes and big-endian
 * integers into SYLT bodies and ID3v2.3 frames. Results are compared with expected VaskLyrics and
 * VaskLyricsLine values.
 */
package com.lorranex.android.media

import com.lorranex.android.media.VaskMediaPlayerController.VaskLyrics
import com.lorranex.android.media.VaskMediaPlayerController.VaskLyricsLine
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** LRC parsing, SYLT and USLT frames, and the ID3 frame reader of the player controller. */
class VaskLyricsTest {
    private fun call(name: String, vararg args: Any): Any? {
        // Boxed Int arguments map to the primitive int type, or getDeclaredMethod would miss a
        // parameter declared as Int; other arguments use their runtime class.
        val types = args.map { if (it is Int) Int::class.javaPrimitiveType!! else it.javaClass }.toTypedArray()
        return VaskMediaPlayerController::class.java.getDeclaredMethod(name, *types)
            .apply { isAccessible = true }.invoke(VaskMediaPlayerController, *args)
    }

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        // A String is written one byte per character in ISO-8859-1, and an Int as its low byte
        // only.
        parts.forEach { part ->
            when (part) {
                is String -> write(part.toByteArray(Charsets.ISO_8859_1))
                is Int -> write(part)
                is ByteArray -> write(part)
            }
        }
    }.toByteArray()

    /**
     * Big-endian: 700 becomes 0x00 0x00 0x02 0xBC.
     */
    private fun int4(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /** SYLT body: encoding, language, time format, content type, empty descriptor, then text/time pairs. */
    private fun sylt(format: Int, vararg lines: Pair<String, Int>) =
        bytes(0, "eng", format, 1, 0, *lines.flatMap { (text, time) -> listOf(text, 0, int4(time)) }.toTypedArray())

    private fun frame3(id: String, body: ByteArray) = bytes(id, int4(body.size), 0, 0, body)

    @Test
    fun lrcGivesEachTimestampItsLineSortedAndTextWithoutTimesIsPlain() {
        // Each stamp of Refrain gives its own line. Fractions scale to milliseconds, so 00:01.5 is
        // 1500 and 01:02.25 is 62250. The blank line at 00:30 is dropped, and the result is sorted
        // by time.
        val lrc = "[00:12.00][00:45.50]Refrain\n[00:01.5]Intro\n[00:30.00]   \n\n[01:02.25]End"
        assertEquals(
            VaskLyrics(
                listOf(
                    VaskLyricsLine(1_500, "Intro"), VaskLyricsLine(12_000, "Refrain"),
                    VaskLyricsLine(45_500, "Refrain"), VaskLyricsLine(62_250, "End"),
                ),
            ),
            call("parseLrc", lrc),
        )
        val plain = "First line\n[00:01.00]timed"
        // One untimed line makes the whole text plain, with no timed lines.
        assertEquals(VaskLyrics(emptyList(), plain), call("parseLrc", plain))
        // Timed but with no text anywhere gives null rather than empty lyrics.
        assertNull(call("parseLrc", "[00:01.00]\n"))
    }

    @Test
    fun syltReadsMillisecondsAndMpegFramesAndSkipsBlankText() {
        assertEquals(
            listOf(VaskLyricsLine(500, "One"), VaskLyricsLine(2_000, "Two")),
            call("parseSylt", sylt(2, "One" to 500, " " to 1_000, "Two" to 2_000)),
        )
        // Format 1 counts MPEG frames: 10 frames come out as 260 ms, so 26 ms each.
        assertEquals(listOf(VaskLyricsLine(260, "Frame")), call("parseSylt", sylt(1, "Frame" to 10)))
        // UTF-16 with BOM: two-byte terminators.
        val utf16 = bytes(1, "eng", 2, 1, 0, 0, "Hi".toByteArray(Charsets.UTF_16), 0, 0, int4(700))
        // The body holds encoding 1, then an empty descriptor as two zero bytes; Charsets.UTF_16
        // writes a byte-order mark before the text.
        assertEquals(listOf(VaskLyricsLine(700, "Hi")), call("parseSylt", utf16))
        // A header with no text and time pairs gives null.
        assertNull(call("parseSylt", bytes(0, "eng", 2, 1)))
    }

    @Test
    fun id3FramesGiveTitleArtistAndSyncedLyricsOverPlain() {
        val tag = bytes(
            frame3("TIT2", bytes(3, "Song")),
            frame3("TPE1", bytes(0, "Band")),
            frame3("USLT", bytes(0, "eng", "desc", 0, "plain words")),
            frame3("SYLT", sylt(2, "Late" to 9_000, "Early" to 1_000)),
            0, 0, 0, 0,
        )
        val id3 = call("parseId3Frames", tag, 3)!!
        assertEquals("Song", id3.field("title"))
        assertEquals("Band", id3.field("artist"))
        // SYLT wins over USLT, and its lines come out sorted, Early before Late.
        assertEquals(VaskLyrics(listOf(VaskLyricsLine(1_000, "Early"), VaskLyricsLine(9_000, "Late"))), id3.field("lyrics"))

        // ID3v2.4: syncsafe sizes, and a frame flagged unsynchronised has its 0xFF 0x00 undone.
        val body = bytes(0, "eng", "", 0, "a", 0xFF, 0x00, "b")
        // The size fits in its last byte, and 0x02 in the second flag byte marks the frame
        // unsynchronised.
        val v4 = bytes("USLT", 0, 0, 0, body.size, 0, 0x02, body)
        // 0xFF decodes as U+00FF once the following 0x00 is removed.
        assertEquals(VaskLyrics(emptyList(), "a\u00FFb"), call("parseId3Frames", v4, 4)!!.field("lyrics"))

        // ID3v2.2: three-letter ids and three-byte sizes.
        val lyrics = bytes(0, "eng", 0, "old words")
        // TT2 has size 4: an encoding byte, then Old.
        val v2 = bytes("TT2", 0, 0, 4, 0, "Old", "ULT", 0, 0, lyrics.size, lyrics)
        val old = call("parseId3Frames", v2, 2)!!
        assertEquals("Old", old.field("title"))
        assertEquals(VaskLyrics(emptyList(), "old words"), old.field("lyrics"))
    }
}
