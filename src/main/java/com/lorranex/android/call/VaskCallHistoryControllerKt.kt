/*
 * Holds a 30-second remote freshness window and an 80-item fetch cap.
 */
@file:JvmName("VaskCallHistoryControllerKt")

package com.lorranex.android.call

internal const val ANDROID_CALL_HISTORY_REMOTE_DATA_FRESH_MS = 30_000L

internal const val ANDROID_MAX_CALL_HISTORY_ITEMS = 80
