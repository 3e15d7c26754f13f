/*
 * Describes a contact. When not given, the id defaults to a random UUID and the creation time to
 * the current instant as an ISO-8601 string, and most other fields default to null.
 */
package com.lorranex.android.data

import java.time.Instant
import java.util.UUID

data class VaskContact(
    val id: String = UUID.randomUUID().toString(),
    val targetUserId: String? = null,
    val displayName: String,
    val handle: String? = null,
    val vaskId: String? = null,
    val avatarUrl: String? = null,
    val avatarLocalUri: String? = null,
    val nodePreference: String? = null,
    val isBot: Boolean = false,
    val botType: String? = null,
    val createdAt: String = Instant.now().toString()
)
