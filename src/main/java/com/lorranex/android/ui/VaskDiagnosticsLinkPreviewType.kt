/*
 * Classifies a link string into a preview kind by host and by file extension.
 */
package com.lorranex.android.ui

import android.net.Uri

private val diagnosticsVideoExtensions = setOf("mp4", "m4v", "mov", "webm", "mkv", "3gp", "m3u8")
private val diagnosticsImageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")

/**
 * What kind of preview a link in a message gets, for the diagnostics report: "youtube" for
 * YouTube pages, "direct_video" or "image" for a link straight to such a file (by its extension),
 * otherwise "link" (a server-built page preview).
 */
fun String.vaskDiagnosticsLinkPreviewType(): String {
    val uri = runCatching { Uri.parse(this) }.getOrNull() ?: return "link"
    val host = uri.host?.lowercase().orEmpty().removePrefix("www.").removePrefix("m.")
    if (host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")) return "youtube"
    // Only the last path segment counts, query excluded: ".../clip.MP4?t=1" gives "mp4", hence
    // "direct_video"; no dot gives "link".
    val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
    return when (extension) {
        in diagnosticsVideoExtensions -> "direct_video"
        in diagnosticsImageExtensions -> "image"
        else -> "link"
    }
}
