/*
 * Suspend loader that returns a content URI's thumbnail bitmap, or null.
 */
package com.lorranex.android.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import kotlinx.coroutines.CoroutineScope

internal class VaskAttachmentSheetVaskAttachmentThumbnailClosure1x1x1(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Asks for a thumbnail bounded to 360 by 360 pixels; any exception is turned into null.
        runCatching { context.contentResolver.loadThumbnail(uri, Size(360, 360), null) }.getOrNull()
    } else {
        // ContentResolver.loadThumbnail exists only from API 29 (Android Q), so older devices get
        // no thumbnail.
        null
    }
}
