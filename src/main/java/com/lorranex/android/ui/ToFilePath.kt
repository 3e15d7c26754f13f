/*
 * Converts a stored URI string to a local file path when it names one.
 */
package com.lorranex.android.ui

import android.net.Uri

/**
 * The local file path behind a stored URI string: the path of a file: URI, or the string itself
 * when it already is an absolute path. Any other URI (content:, http:) has no file path and gives
 * null.
 */
fun String.toFilePath(): String? {
    if (startsWith("/")) return this
    val uri = Uri.parse(this)
    if (uri.scheme != "file") return null
    return uri.path?.takeIf { it.isNotBlank() }
}
