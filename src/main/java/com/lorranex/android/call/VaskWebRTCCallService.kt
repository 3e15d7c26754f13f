/*
 * Defines a log tag and four numeric limits as constants private to this file.
 */
package com.lorranex.android.call

private const val TAG = "VaskWebRTC"
private const val SELF_STEAL_GRACE_MS = 5_000L
private const val MAX_SELF_STEAL_REACQUIRE = 8
private const val MAX_AUDIO_FOCUS_REACQUIRE = 5
private const val AUDIO_FOCUS_REACQUIRE_MIN_INTERVAL_MS = 1_000L
