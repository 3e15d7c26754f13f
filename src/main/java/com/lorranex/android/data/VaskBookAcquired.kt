/*
 * Describes an acquired book file; byte size and attachment id are optional.
 */
package com.lorranex.android.data

data class VaskBookAcquired(
    val format: String,
    val fileName: String,
    val contentType: String,
    val byteSize: Long? = null,
    val attachmentId: String? = null
)
