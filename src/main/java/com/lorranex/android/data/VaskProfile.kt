/*
 * Profile record; a new one gets a fresh random UUID id, display name "Vask", role "user" and null
 * optional fields unless given.
 */
package com.lorranex.android.data

import java.util.UUID

data class VaskProfile(
    val id: String = UUID.randomUUID().toString(),
    val displayName: String = "Vask",
    val handle: String? = null,
    val vaskId: String? = null,
    val role: String = "user",
    val avatarUrl: String? = null,
    val avatarLocalUri: String? = null,
)
