/*
 * Describes one disk entry and classifies it as video or streamable from its MIME type or
 * extension.
 */
package com.lorranex.android.data

data class VaskYandexDiskFile(
    val path: String,
    val name: String,
    val size: Long,
    val mimeType: String?,
    val modified: String?,
    val isDirectory: Boolean = false,
) {
    /**
     * True for a video/ MIME prefix or a VIDEO_EXTS extension; a null MIME type falls back to the
     * extension check alone.
     */
    val isVideo: Boolean
        get() = mimeType?.startsWith("video/") == true ||
                name.substringAfterLast('.', "").lowercase() in VIDEO_EXTS

    /** True when the file extension is one of the streamable containers. */
    val isStreamable: Boolean
        get() {
            // MIME type is not consulted here; "clip.MP4" yields "mp4", so the case of the
            // extension does not matter.
            val ext = name.substringAfterLast('.', "").lowercase()
            return ext in STREAM_EXTS
        }

    companion object {
        private val VIDEO_EXTS = setOf(
            "mp4", "webm", "mov", "m4v", "mkv", "avi",
            "m2ts", "ts", "3gp", "mpeg", "mpg", "wmv", "flv",
        )
        private val STREAM_EXTS = setOf(
            "mp4", "webm", "mov", "m4v", "3gp", "mpeg", "mpg",
            "mkv", "avi", "m2ts", "ts",
        )
    }
}
