/*
 * Holds one vault's title, look and item counters as an immutable value.
 */
package com.lorranex.android.data

import java.time.Instant
import java.util.UUID

data class VaskVault(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val icon: String? = null,
    val color: String? = null,
    val itemCount: Int = 0,
    val pinnedCount: Int = 0,
    val latestPreview: String? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
)
