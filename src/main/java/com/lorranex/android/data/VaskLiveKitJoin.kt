package com.lorranex.android.data

/**
 * LiveKit credentials from a group-call join: the server URL and access token to connect with;
 * expiresInSeconds is null when the server gives no (or a negative) lifetime.
 */
data class VaskLiveKitJoin(
    val url: String,
    val token: String,
    val expiresInSeconds: Int? = null,
)
