/*
 * Holds a URI, display name and content type; equality compares all three.
 */
package com.lorranex.android.chat

import android.net.Uri

data class ScannedDocumentAttachment(
    val uri: Uri,
    val displayName: String,
    val contentType: String,
)
