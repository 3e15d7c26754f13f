package com.lorranex.android.chat

/** How long remotely loaded message data is treated as fresh, in milliseconds. */
private const val ANDROID_MESSAGE_REMOTE_DATA_FRESH_MS = 300_000L
