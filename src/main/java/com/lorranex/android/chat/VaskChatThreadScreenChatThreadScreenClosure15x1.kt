/*
 * Fetches the chat wallpaper bytes, from the group or direct-chat download depending on isGroup,
 * and caches them as a file in the app cache directory. The file's URI string is then stored as
 * this chat's wallpaper.
 */
package com.lorranex.android.chat

import android.content.Context
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.downloadGroupWallpaper
import com.lorranex.android.data.downloadWallpaper
import com.lorranex.android.data.setChatWallpaperUri
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class VaskChatThreadScreenChatThreadScreenClosure15x1(
    private val isGroup: Boolean,
    private val store: VaskLocalDataStore,
    private val chatId: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both downloads are bound as references with the same shape, so a single call below
        // serves either chat type.
        val download = if (isGroup) store::downloadGroupWallpaper else store::downloadWallpaper
        download(chatId) { bytes ->
            if (bytes != null) {
                // The name depends only on chatId, so a later download for the same chat
                // overwrites the earlier file.
                val file = File(context.cacheDir, "wallpaper_$chatId.jpg")
                file.writeBytes(bytes)
                store.setChatWallpaperUri(chatId, file.toURI().toString())
            }
        }
    }
}
