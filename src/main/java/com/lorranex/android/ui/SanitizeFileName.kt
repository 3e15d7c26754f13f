/*
 * Turns an arbitrary display name into one file-name-safe string through character replacement,
 * trimming and a length cap.
 */
package com.lorranex.android.ui

/**
 * Makes a display name safe to use as one file name and inside a quoted header value: path
 * separators, characters reserved by common file systems, quotes and control characters become
 * '_', surrounding spaces and dots are trimmed, and the result keeps at most 120 characters (the
 * extension is kept when it is cut). A name with nothing usable left comes back blank.
 */
fun sanitizeFileName(name: String): String {
    val cleaned = buildString(name.length) {
        name.forEach { c -> append(if (c in "/\\:*?\"<>|" || c.isISOControl()) '_' else c) }
    }.trim().trim('.', ' ')
    // Over the cap, a short extension survives: a 130-character name ending ".mp4" keeps 116 base
    // characters plus ".mp4", giving 120.
    if (cleaned.length <= 120) return cleaned
    // No dot gives "", and an extension longer than 16 characters counts as none, so a plain cut
    // applies.
    val extension = cleaned.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 16 }
    return if (extension == null) cleaned.take(120)
    else cleaned.dropLast(extension.length + 1).take(120 - extension.length - 1) + "." + extension
}
