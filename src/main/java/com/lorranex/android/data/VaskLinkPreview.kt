package com.lorranex.android.data

/**
 * Server-built preview of a link in a message: a web page ("link") with its title, description,
 * image and site, or a linked file with its name, content type and size. Fields the server left out
 * are null; title is empty rather than null.
 */
data class VaskLinkPreview(
    val kind: String = "link",
    val title: String = "",
    val description: String? = null,
    val imageUrl: String? = null,
    val siteName: String? = null,
    val domain: String? = null,
    val fileName: String? = null,
    val contentType: String? = null,
    val sizeBytes: Long? = null,
)
