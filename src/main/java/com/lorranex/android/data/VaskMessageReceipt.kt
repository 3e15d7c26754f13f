/*
 * Delivery or read state of one message, with optional timestamp strings.
 */
package com.lorranex.android.data

data class VaskMessageReceipt(
    val messageId: String,
    val chatId: String,
    val status: VaskMessageStatus,
    val deliveredAt: String? = null,
    val readAt: String? = null,
)
