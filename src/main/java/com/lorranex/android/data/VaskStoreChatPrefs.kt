package com.lorranex.android.data

/**
 * untilMs is an absolute wall-clock time in milliseconds, stored per chat.
 */
internal fun VaskLocalDataStore.setChatMuteUntil(chatId: String, untilMs: Long) {
    preferences.edit().putLong("muteUntil_$chatId", untilMs).apply()
}

internal fun VaskLocalDataStore.isChatMuted(chatId: String): Boolean {
    // An unset key reads as 0, so chats never muted count as unmuted. A past timestamp expires on
    // its own without cleanup.
    val until = preferences.getLong("muteUntil_$chatId", 0L)
    return until > System.currentTimeMillis()
}

internal fun VaskLocalDataStore.getChatMuteUntil(chatId: String): Long =
    preferences.getLong("muteUntil_$chatId", 0L)
