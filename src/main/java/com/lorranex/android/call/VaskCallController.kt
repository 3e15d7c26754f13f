package com.lorranex.android.call

/**
 * How long, in milliseconds, an incoming ringing call stays eligible for recovery: 75 seconds.
 */
private const val ANDROID_INCOMING_CALL_RECOVERY_WINDOW_MS = 75_000L

/**
 * 5 minutes.
 */
private const val TURN_RTT_REPORT_INTERVAL_MS = 5 * 60_000L

private const val TURN_RTT_REPORT_MIN_GAP_MS = 60_000L
