/*
 * Pairs a status code with a message that may be null.
 */
package com.lorranex.android.data

data class VaskAttachmentUploadMessageResult(
    val statusCode: Int,
    val message: VaskMessage?
)
