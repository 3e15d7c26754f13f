/*
 * Holds an owner key, its source avatar URL and the cached file URI.
 */
package com.lorranex.android.contacts

data class VaskCachedAvatar(
    val contactId: String,
    val avatarUrl: String,
    val localUri: String,
)
