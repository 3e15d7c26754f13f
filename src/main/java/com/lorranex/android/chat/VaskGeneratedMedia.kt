/*
 * A media file bundled with its MIME type and a name to show.
 */
package com.lorranex.android.chat

import java.io.File

data class VaskGeneratedMedia(
    val file: File,
    val mimeType: String,
    val displayName: String
)
