package com.lorranex.android.data

/**
 * Attachment key wrapped for a single recipient device.
 */
data class WrappedAttachmentKey(
    val attachmentId: String,
    val recipientDeviceId: String,
    val wrappedKey: String,
    val wrappingAlgorithm: String,
    val keyVersion: Int,
)
