package com.lorranex.android.data

import java.net.HttpURLConnection
import java.net.URL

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

/** The wallpaper picked for a chat or group, as a file URI, or null for the default background. */
internal fun VaskLocalDataStore.chatWallpaperUri(chatId: String): String? =
    preferences.getString("wallpaper_$chatId", null)

/** A null URI goes back to the default background; open threads redraw through wallpaperVersion. */
internal fun VaskLocalDataStore.setChatWallpaperUri(chatId: String, uri: String?) {
    val editor = preferences.edit()
    if (uri == null) editor.remove("wallpaper_$chatId") else editor.putString("wallpaper_$chatId", uri)
    editor.apply()
    wallpaperVersion.value += 1
}

/** The wallpaper the backend keeps for a direct chat; onResult gets null when there is none. */
internal fun VaskLocalDataStore.downloadWallpaper(chatId: String, onResult: (ByteArray?) -> Unit) =
    downloadWallpaperFrom("chats/$chatId/wallpaper", onResult)

/** The wallpaper the backend keeps for a group; onResult gets null when there is none. */
internal fun VaskLocalDataStore.downloadGroupWallpaper(groupId: String, onResult: (ByteArray?) -> Unit) =
    downloadWallpaperFrom("groups/$groupId/wallpaper", onResult)

private fun VaskLocalDataStore.downloadWallpaperFrom(path: String, onResult: (ByteArray?) -> Unit) {
    val token = sessionToken() ?: return onResult(null)
    Thread {
        val bytes = runCatching {
            val connection = URL("${backendApiBaseUrl().trimEnd('/')}/$path").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                if (connection.responseCode in 200..299) connection.inputStream.use { it.readBytes() } else null
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
        mainHandler.post { onResult(bytes) }
    }.start()
}
