package com.lorranex.android.ui

import java.time.Instant

/**
 * Milliseconds from an ISO-8601 timestamp to nowMs: positive for a moment in the past, negative
 * when the timestamp lies ahead of nowMs (clock skew). A null or unparsable timestamp gives null.
 */
fun ageMs(isoTimestamp: String?, nowMs: Long = System.currentTimeMillis()): Long? {
    val thenMs = isoTimestamp?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return null
    return nowMs - thenMs
}
