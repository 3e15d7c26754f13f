/*
 * Immutable user value: id and display name are required, every other field is optional.
 */
package com.lorranex.android.data

data class VaskGroupUser(
    val id: String,
    val handle: String? = null,
    val vaskId: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
    val isBot: Boolean = false,
    val botType: String? = null
)
