/*
 * Pairs an attachment upload's status code with the resulting group message, which may be null.
 */
package com.lorranex.android.data

data class VaskGroupAttachmentUploadResult(
    val statusCode: Int,
    val message: VaskGroupMessage?,
)
