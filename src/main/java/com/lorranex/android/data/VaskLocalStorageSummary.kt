/*
 * Holds counts and byte sizes of local photos, files and voice items, deriving their total and
 * display strings through fileSizeText.
 */
package com.lorranex.android.data

import com.lorranex.android.ui.fileSizeText

data class VaskLocalStorageSummary(
    val photoCount: Int = 0,
    val photosBytes: Long = 0,
    val fileCount: Int = 0,
    val filesBytes: Long = 0,
    val voiceCount: Int = 0,
    val voiceBytes: Long = 0,
) {
    /**
     * Sum of the three byte fields, recomputed on each read; for example, 100 + 200 + 300 gives
     * 600.
     */
    val totalBytes: Long
        get() = photosBytes + filesBytes + voiceBytes

    val photosDisplay: String
        get() = "$photoCount · ${photosBytes.fileSizeText()}"

    val filesDisplay: String
        get() = "$fileCount · ${filesBytes.fileSizeText()}"

    val voiceDisplay: String
        get() = "$voiceCount · ${voiceBytes.fileSizeText()}"

    val totalDisplay: String
        get() = totalBytes.fileSizeText()

    companion object {
        val empty = VaskLocalStorageSummary()
    }
}
