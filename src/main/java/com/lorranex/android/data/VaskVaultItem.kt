/*
 * Describes one vault entry, either text or an attachment, and derives its pin state, first link
 * and media type from the stored fields.
 */
package com.lorranex.android.data

import com.lorranex.android.ui.firstHttpUrl
import java.time.Instant

data class VaskVaultItem(
    val id: String,
    val vaultId: String,
    val kind: String,
    val text: String? = null,
    val attachmentId: String? = null,
    val fileName: String? = null,
    val contentType: String? = null,
    val sizeBytes: Long? = null,
    val localUri: String? = null,
    val duration: Long? = null,
    val createdAt: String = Instant.now().toString(),
    val pinnedAt: String? = null,
) {
    /**
     * Pinned exactly when pinnedAt holds any value; the timestamp itself is not checked.
     */
    val isPinned: Boolean
        get() = pinnedAt != null
    val primaryUrl: String?
        get() = text?.firstHttpUrl()
    /**
     * Kind and content type are each lowercased, so kind "Image" or type "IMAGE/png" both match; a
     * null contentType leaves kind alone to decide. The video and audio checks below work the same
     * way.
     */
    val isImage: Boolean
        get() = kind.lowercase() == "image" || contentType?.lowercase()?.startsWith("image/") == true
    val isVideo: Boolean
        get() = kind.lowercase() == "video" || contentType?.lowercase()?.startsWith("video/") == true
    val isAudio: Boolean
        get() = kind.lowercase() == "audio" || contentType?.lowercase()?.startsWith("audio/") == true
}
