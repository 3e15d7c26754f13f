/*
 * Converts a MOBI/PalmDOC ebook held in an input stream into one self-contained HTML string, or
 * returns null when a structural check fails or an exception is thrown. toHtml reads the whole
 * stream, validates the record table and the headers in record 0, then joins text records 1..N.
 * When compression is 2, each record first loses its trailing entries and is then decompressed.
 * The decoded text then goes through inlineImages, the page-break rewrite and wrap, in that order.
 * State is local to each call apart from the shared image regex.
 */
package com.lorranex.android.chat

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset

/**
 * Минимальный MOBI/PalmDOC-парсер в HTML.
 *
 * Поддерживаем только unencrypted CompressionType 1/2 (без сжатия и PalmDOC).
 * Структура: PalmDOC header, MOBI header и последовательность record 1..N
 * как text records.
 */
internal object VaskMobiHtmlParser {

    fun toHtml(input: InputStream): String? { return try {
        val b = input.readBytes()
        // 86 bytes covers the record count at 76 and the first 8-byte record-table entry at 78.
        if (b.size < 86) return null
        val records = be16(b, 76)
        // The table starts at 78 with 8 bytes per record, and this check requires a further 8
        // bytes past it: 10 records need at least 166 bytes.
        if (records <= 2 || 86 + records * 8 > b.size) return null

        // The extra slot holds the file size as an end sentinel, so record i always spans offs[i]
        // until offs[i+1], the last record included.
        val offs = IntArray(records + 1)
        for (i in 0 until records) {
            val o = be32(b, 78 + i * 8)
            // Rejects offsets pointing into the record table, and also negative values from be32.
            if (o < 78 + records * 8) return null
            offs[i] = o
        }
        offs[records] = b.size
        // Offsets must be non-decreasing; zero-length records pass.
        for (i in 0 until records) {
            if (offs[i] > offs[i + 1] || offs[i + 1] > b.size) return null
        }

        val r0 = offs[0]
        // Record 0 must be long enough for every header read below, the furthest being the extra
        // flags at 242..243.
        if (r0 + 264 > offs[1]) return null
        val compression = be16(b, r0)
        val textRecordCount = be16(b, r0 + 8)
        val encryption = be16(b, r0 + 12)
        if (encryption != 0) return null
        // Text records occupy indices 1..textRecordCount, so that count plus record 0 must fit
        // within records.
        if (textRecordCount <= 0 || textRecordCount + 1 > records) return null
        // The MOBI header starts 16 bytes into record 0, right after the PalmDOC header.
        if (String(b, r0 + 16, 4, Charsets.US_ASCII) != "MOBI") return null

        val encoding = be32(b, r0 + 28)
        val version = be32(b, r0 + 36)
        if (version !in 5..8) return null

        // MOBI header 5..8: по смещению 108 — индекс первого image record,
        // по 242 от начала PalmDOC header — extra flags, описывающие
        // хвостовые данные text records.
        val firstImageRecord = be32(b, r0 + 108)
        val extraFlags = be16(b, r0 + 242)
        val out = ByteArrayOutputStream(textRecordCount * 4096)
        // Each record is decompressed on its own, so back-references never cross record
        // boundaries.
        for (i in 1..textRecordCount) {
            val start = offs[i]
            val end = offs[i + 1]
            val raw = b.copyOfRange(start, end)
            when (compression) {
                // Uncompressed records are written whole, trailing entries included.
                1 -> out.write(raw)
                2 -> {
                    val trail = trailingDataSize(raw, extraFlags)
                    // The trail is stripped only when it is at least 1 and smaller than the
                    // record; otherwise the whole record is decompressed.
                    val payload = if (trail in 1 until raw.size) {
                        raw.copyOf(raw.size - trail)
                    } else {
                        raw
                    }
                    out.write(palmdocDecompress(payload))
                }
                else -> return null
            }
        }
        // Images are inlined before page breaks are rewritten, and wrapping comes last.
        decode(out.toByteArray(), encoding)?.let { inlineImages(it, b, offs, records, firstImageRecord) }?.replace(
            Regex("""(?i)<mbp:pagebreak/>"""),
            """<hr class="pagebreak"/>""",
        )?.let(::wrap)
    } catch (e: Exception) {
        null
    } }

    /**
     * The search ignores case, so "<HEAD>" also matches; 6 is the length of "<head>", so the
     * styles land right after that tag.
     */
    private fun wrap(body: String): String {
        val css = buildString {
            append("""<meta name="viewport" content="width=device-width, initial-scale=1">""")
            append("<style>")
            append("body { font-family: Georgia, serif; font-size: 17px; line-height: 1.6; color: #1c1c1e; background: #fbfaf7; max-width: 660px; margin: 0 auto; padding: 22px 18px 48px; }")
            append("p { margin: 0 0 13px; text-align: justify; }")
            append("h1, h2, h3 { line-height: 1.3; }")
            append("img { max-width: 100%; height: auto; }")
            append("hr.pagebreak { border: none; border-top: 1px solid #dcd8d0; margin: 24px 0; }")
            append("</style>")
        }
        val head = body.indexOf("<head>", ignoreCase = true)
        return if (head >= 0) {
            body.substring(0, head + 6) + css + body.substring(head + 6)
        } else {
            "<html><head>$css</head><body>$body</body></html>"
        }
    }

    /**
     * Matches img or image tags carrying recindex, with any case; 0* drops leading zeros, so
     * "00012" captures 12.
     */
    private val MOBI_IMAGE_REGEX = Regex("""(?i)<(?:img|image)[^>]*recindex="0*(\d+)"[^>]*/?>""")

    /**
     * `recindex` в MOBI — 1-based, относительно первого image record из
     * MOBI header. Поддерживаем JPEG, PNG и GIF records.
     */
    private fun inlineImages(
        html: String,
        b: ByteArray,
        offs: IntArray,
        records: Int,
        firstImageRecord: Int,
    ): String {
        // With no usable first image record, every tag is left unchanged.
        if (firstImageRecord <= 0 || firstImageRecord >= records) return html
        return MOBI_IMAGE_REGEX.replace(html) { match ->
            val rel = match.groupValues[1].toIntOrNull() ?: return@replace match.value
            // recindex is 1-based: with firstImageRecord 40, recindex 3 maps to record 42.
            val absolute = firstImageRecord + rel - 1
            // The upper bound keeps offs[absolute + 1] readable, and index 0 is never treated as
            // an image.
            if (absolute !in 1 until records) return@replace match.value
            val raw = b.copyOfRange(offs[absolute], offs[absolute + 1])
            // Records whose format is not recognised leave the original tag in place.
            val(mime, data) = imageData(raw) ?: return@replace match.value
            val encoded = Base64.encodeToString(data, Base64.NO_WRAP)
            """<img src="data:$mime;base64,$encoded" style="max-width:100%; height:auto;" alt=""/>"""
        }
    }

    /**
     * Detects the format from its leading magic bytes; records of 8 bytes or fewer are rejected.
     */
    private fun imageData(record: ByteArray): Pair<String, ByteArray>? {
        if (record.size <= 8) return null
        if (record.size > 3 &&
            record[0] == 0xFF.toByte() && record[1] == 0xD8.toByte() && record[2] == 0xFF.toByte()
        ) {
            // Cuts the JPEG just after its last FF D9 end marker, dropping bytes that follow it.
            val end = lastIndexOf(record, byteArrayOf(0xFF.toByte(), 0xD9.toByte()))
            return "image/jpeg" to if (end >= 0) record.copyOf(end + 2) else record
        }
        if (record.size > 8 &&
            record[0] == 0x89.toByte() && record[1] == 'P'.code.toByte() &&
            record[2] == 'N'.code.toByte() && record[3] == 'G'.code.toByte()
        ) {
            val end = indexOf(record, "IEND".toByteArray(Charsets.US_ASCII))
            // Keeps the first IEND plus 8 bytes, which is the chunk type and its 4-byte CRC; minOf
            // stops this from running past a short record.
            return "image/png" to if (end >= 0) record.copyOf(minOf(record.size, end + 8)) else record
        }
        if (record.size > 6 && record[0] == 'G'.code.toByte() &&
            record[1] == 'I'.code.toByte() && record[2] == 'F'.code.toByte()
        ) {
            return "image/gif" to record
        }
        return null
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray): Int {
        if (pattern.isEmpty() || pattern.size > bytes.size) return -1
        val last = bytes.size - pattern.size
        for (i in 0..last) {
            var ok = true
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) { ok = false; break }
            if (ok) return i
        }
        return -1
    }

    private fun lastIndexOf(bytes: ByteArray, pattern: ByteArray): Int {
        if (pattern.isEmpty() || pattern.size > bytes.size) return -1
        for (i in bytes.size - pattern.size downTo 0) {
            var ok = true
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) { ok = false; break }
            if (ok) return i
        }
        return -1
    }

    /**
     * The buffer starts at twice the input size plus 16 bytes, and ensure doubles it until a write
     * fits.
     */
    private fun palmdocDecompress(input: ByteArray): ByteArray {
        var out = ByteArray(input.size * 2 + 16)
        var outPos = 0
        fun ensure(n: Int) {
            if (outPos + n <= out.size) return
            var next = out.size
            while (next < outPos + n) next *= 2
            out = out.copyOf(next)
        }
        fun emit(v: Int) {
            ensure(1)
            out[outPos++] = v.toByte()
        }
        var i = 0
        while (i < input.size) {
            val c = input[i++].toInt() and 0xff
            when {
                c == 0 -> emit(0)
                // Bytes 1..8 mean that many literal bytes follow; the count is clipped to the
                // input that remains.
                c in 1..8 -> {
                    val n = minOf(c, input.size - i)
                    ensure(n)
                    System.arraycopy(input, i, out, outPos, n)
                    outPos += n
                    i += n
                }
                c <= 0x7f -> emit(c)
                // Bytes 0x80..0xBF begin a pair holding an 11-bit distance and a 3-bit length plus
                // 3: for 0x80 0x4A the distance is 9 and the length is 5.
                c <= 0xbf -> {
                    // A lead byte with no second byte ends decoding.
                    if (i >= input.size) break
                    val d = input[i++].toInt() and 0xff
                    val pair = (c shl 8) or d
                    val dist = (pair shr 3) and 0x7ff
                    val len = (pair and 7) + 3
                    // A distance of 0, or one reaching before the output start, skips the pair.
                    if (dist in 1..outPos) {
                        ensure(len)
                        val start = outPos - dist
                        // Copies byte by byte, so when the distance is shorter than the length,
                        // freshly written bytes repeat.
                        repeat(len) { out[outPos++] = out[start + it] }
                    }
                }
                else -> {
                    // Bytes 0xC0..0xFF expand to a space plus the byte with its high bit cleared:
                    // 0xE1 becomes space and 0x61.
                    emit(0x20)
                    emit(c xor 0x80)
                }
            }
        }
        return out.copyOf(outPos)
    }

    /**
     * Each set flag bit above bit 0 removes one variable-length entry, read backwards from the
     * current end. Bit 0 then adds the low two bits of the byte before those entries, plus 1.
     */
    private fun trailingDataSize(record: ByteArray, flags: Int): Int {
        var total = 0
        var flag = flags shr 1
        while (flag != 0) {
            if ((flag and 1) != 0) total += entrySize(record, record.size - total)
            flag = flag shr 1
        }
        if ((flags and 1) != 0 && total < record.size) {
            total += (record[record.size - total - 1].toInt() and 3) + 1
        }
        return total
    }

    /**
     * Walks backwards, taking 7 bits per byte with the last byte lowest. It stops at a byte with
     * its high bit set or after 4 bytes: a record ending 0x81 0x05 gives 5 | (1 shl 7) = 133.
     */
    private fun entrySize(bytes: ByteArray, endExclusive: Int): Int {
        var value = 0
        var shift = 0
        var pos = endExclusive
        while (pos > 0) {
            val b = bytes[pos - 1].toInt() and 0xff
            value = value or ((b and 0x7f) shl shift)
            shift += 7
            pos--
            if (b and 0x80 != 0 || shift >= 28) break
        }
        return value
    }

    /**
     * Code 65001 means UTF-8, and 1251 and 1252 select those Windows code pages; any other code
     * falls back to UTF-8.
     */
    private fun decode(data: ByteArray, encoding: Int): String? = when (encoding) {
        65001 -> String(data, Charsets.UTF_8)
        1251 -> String(data, Charset.forName("windows-1251"))
        1252 -> String(data, Charset.forName("windows-1252"))
        else -> String(data, Charsets.UTF_8)
    }

    /**
     * Reads an unsigned big-endian 16-bit value.
     */
    private fun be16(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)

    /**
     * Reads a big-endian 32-bit value; a set top bit yields a negative Int, which the range checks
     * in toHtml reject.
     */
    private fun be32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xff) shl 24) or
            ((b[o + 1].toInt() and 0xff) shl 16) or
            ((b[o + 2].toInt() and 0xff) shl 8) or
            (b[o + 3].toInt() and 0xff)
}
