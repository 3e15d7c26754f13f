/*
 * Holds fetched messages with the server time; hasMore and the nullable oldestId describe what
 * remains.
 */
package com.lorranex.android.data

data class MessageFetchResult(
    val messages: List<VaskMessage>,
    val serverTime: String,
    val hasMore: Boolean,
    val oldestId: String?
)
