/*
 * Fullscreen dialog content that shows a chat image from a local file, with a button that copies
 * the image into the device's shared image collection. The uri is turned into a file path once per
 * uri. A null path shows an error text and hides the save button. Saving runs inside the click
 * handler: it inserts a MediaStore row, streams bytes into it and, on Android 10 and later, clears
 * the pending flag last so the gallery only lists the finished file.
 */
package com.lorranex.android.chat

import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorranex.android.R
import com.lorranex.android.ui.decodeSampledBitmap
import com.lorranex.android.ui.toFilePath
import java.io.File
import java.io.FileInputStream

/** Fullscreen viewer for a message image. Falls back to a failure message instead of crashing. */
@Composable
fun ImagePreviewDialog(uri: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keyed on uri reruns toFilePath only when the uri changes, not on every
    // recomposition such as when saving flips.
    val path = remember(uri) { uri.toFilePath() }
    // Chooses the save format. A path ending ".gif" in any case, e.g. "a.GIF", is copied
    // unchanged; every other path takes the JPEG branch, and a null path gives false.
    val isGif = path?.endsWith(".gif", ignoreCase = true) == true
    // Guards the save handler, so a second tap while a save is running returns at once.
    val saving = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding().padding(12.dp), Alignment.Center) {
        if (path != null) {
            AsyncImage(model = File(path), contentDescription = stringResource(R.string.image), contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        } else {
            Text(stringResource(R.string.failed_to_download_attachment), color = Color.White)
        }
        Row(Modifier.align(Alignment.TopEnd), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (path != null) IconButton(
                onClick = {
                    if (saving.value) return@IconButton
                    saving.value = true
                    try {
                        val resolver = context.contentResolver
                        // The millisecond timestamp keeps the names of repeated saves apart; the
                        // extension follows isGif.
                        val name = "Vask_${System.currentTimeMillis()}.${if (isGif) "gif" else "jpg"}"
                        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        val item = android.content.ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, name)
                            put(MediaStore.Images.Media.MIME_TYPE, if (isGif) "image/gif" else "image/jpeg")
                            // RELATIVE_PATH and IS_PENDING exist from API 29 (Q), so older
                            // versions get only the name and MIME type. IS_PENDING 1 keeps the row
                            // hidden from other apps until it is set back to 0 below.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Vask")
                                put(MediaStore.Images.Media.IS_PENDING, 1)
                            }
                        }
                        // A null insert result throws here, and the catch below turns that into
                        // the failure toast.
                        val target = resolver.insert(collection, item) ?: error("insert failed")
                        resolver.openOutputStream(target)?.use { output ->
                            if (isGif) {
                                FileInputStream(File(path)).use { input -> input.copyTo(output) }
                            } else {
                                // Non-GIF images are decoded through decodeSampledBitmap with
                                // 2_400 and written as JPEG at quality 95; compress runs only when
                                // a bitmap comes back.
                                decodeSampledBitmap(path, 2_400)?.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, output)
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            // Clearing first makes the update carry only IS_PENDING = 0 instead of
                            // rewriting the name, type and path.
                            item.clear()
                            item.put(MediaStore.Images.Media.IS_PENDING, 0)
                            resolver.update(target, item, null, null)
                        }
                        Toast.makeText(context, R.string.saved_to_gallery, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, R.string.failed_to_save, Toast.LENGTH_SHORT).show()
                    }
                    saving.value = false
                },
                modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
            ) { Icon(Icons.Default.Download, stringResource(R.string.save_to_gallery), tint = Color.White) }
            // The close button is shown in every state, so the dialog can be left even when the
            // image path failed to resolve.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
            ) { Icon(Icons.Default.Close, stringResource(R.string.close), tint = Color.White) }
        }
    }
}
