/*
 * Holds one chat with a contact. When not supplied, its id is a random UUID and both timestamps
 * are the ISO-8601 instant of construction.
 */
package com.lorranex.android.data

import java.time.Instant
import java.util.UUID

data class VaskChat(
    val id: String = UUID.randomUUID().toString(),
    val contactId: String,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
    val unreadCount: Int = 0
)
