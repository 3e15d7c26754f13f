/*
 * Provides a playable copy of an MP4 whose metadata names Dolby Vision codecs and caches the
 * patched file for later calls. The entry point guards against missing or empty files and swallows
 * failures. The worker locates the top-level moov box with findMoovRange and patches a copy of its
 * payload in memory. It then streams the whole file to the cache, splicing the patched bytes over
 * the original range. Only bytes inside moov change and the length stays the same, so every box
 * offset in the file remains valid.
 */
package com.lorranex.android.chat

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

// Makes a cached copy of an MP4 whose `moov` box advertises Dolby Vision sample entries
// (`dvhe`, `dvh1`, `dvav`, `dva1`): those are rewritten to `hvc1`, and the Dolby configuration
// boxes (`dvcC`/`dvvC`/`dvwC`) get their last letter lowercased so they are no longer recognised.
// Falls back to the original file when nothing needs patching or anything fails.
internal fun dolbyVisionPlaybackFile(source: File, cacheDir: File): File {
    if (!source.exists() || source.length() <= 0L) return source
    return runCatching { patchDolbyVision(source, cacheDir) }.getOrNull() ?: source
}

private fun patchDolbyVision(source: File, cacheDir: File): File? {
    val moov = findMoovRange(source) ?: return null
    val destination = File(cacheDir, "${source.nameWithoutExtension}-hvc1.mp4")
    // A cached copy is reused when it has the same length, which patching preserves, and is not
    // older than the source; the setLastModified call at the end makes this hold on the next call.
    if (destination.length() == source.length() && destination.lastModified() >= source.lastModified()) return destination

    val badTypes = listOf("dvhe", "dvh1", "dvav", "dva1")
    val badConfigTypes = listOf("dvcC", "dvvC", "dvwC")
    return RandomAccessFile(source, "r").use { input ->
        input.seek(moov.first)
        val metadata = ByteArray(moov.second.toInt()).also(input::readFully)
        var changed = false
        // Every byte offset is tested, not just box boundaries, so a matching four-character
        // sequence anywhere in the payload is rewritten.
        for (index in 0..metadata.size - 4) {
            val type = String(metadata, index, 4, Charsets.ISO_8859_1)
            when (type) {
                in badTypes -> { "hvc1".toByteArray(Charsets.ISO_8859_1).copyInto(metadata, index); changed = true }
                in badConfigTypes -> { (type.dropLast(1) + "c").toByteArray(Charsets.ISO_8859_1).copyInto(metadata, index); changed = true }
            }
        }
        // Returning null sends the caller back to the original file, and no cache file is written.
        if (!changed) return@use null

        FileOutputStream(destination).use { output ->
            val buffer = ByteArray(64 * 1024)
            var position = 0L
            input.seek(0)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                // Only chunks that overlap the moov range are copied and patched. For example,
                // with moov at 100000 of length 5000 and a chunk starting at 65536, buffer indices
                // 34464 to 39463 take their bytes from metadata.
                if (position < moov.first + moov.second && position + read > moov.first) {
                    val copy = buffer.copyOf(read)
                    for (index in 0 until read) {
                        val absolute = position + index
                        if (absolute >= moov.first && absolute < moov.first + moov.second) {
                            copy[index] = metadata[(absolute - moov.first).toInt()]
                        }
                    }
                    output.write(copy, 0, read)
                } else {
                    output.write(buffer, 0, read)
                }
                position += read
            }
        }
        destination.setLastModified(source.lastModified())
        destination
    }
}

private fun findMoovRange(file: File): Pair<Long, Long>? = runCatching {
    RandomAccessFile(file, "r").use { input ->
        var position = 0L
        val header = ByteArray(8)
        while (position + 8 <= input.length()) {
            input.seek(position)
            input.readFully(header)
            // The first four bytes hold the box size, read big-endian as an unsigned value.
            var size = header.take(4).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }
            val type = String(header, 4, 4, Charsets.ISO_8859_1)
            val headerSize = if (size == 1L) {
                // A 64-bit box size follows the type
                val longBuffer = ByteArray(8)
                input.readFully(longBuffer)
                size = longBuffer.fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }
                16L
            } else {
                // Size 0 means the box runs to the end of the file
                if (size == 0L) size = input.length() - position
                8L
            }
            // A size smaller than its own header is malformed and would keep the walk from
            // advancing, so the search gives up.
            if (size < headerSize) return@use null
            // The result is the payload start and length: a moov box at offset 32 with size 1000
            // yields 40 and 992.
            if (type == "moov") return@use position + headerSize to size - headerSize
            position += size
        }
        null
    }
}.getOrNull()
