/*
 * Supplies pieces of the active call overlay: a round icon control for video calls, a screenshot
 * of the activity window saved to the device gallery, a mapping from audio route kind to a label
 * resource, and small functions that write renderer, camera-problem and offset values into the
 * overlay's MutableState holders or read an animation value. The screenshot runs in two phases.
 * PixelCopy fills a bitmap sized to the window's decor view without blocking. Its callback, on the
 * main thread, then inserts a MediaStore row, writes the JPEG, shows a toast and recycles the
 * bitmap. Every path through the callback ends by recycling the bitmap.
 */
package com.lorranex.android.call

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVoiceCall
import org.webrtc.SurfaceViewRenderer

/**
 * The label becomes the icon's content description for accessibility, and iconRotation is in
 * degrees and turns only the icon, never the circle behind it.
 */
@Composable
internal fun VaskVideoCallControl(
    icon: ImageVector,
    label: String,
    background: Color,
    tint: Color,
    iconRotation: Float = 0f,
    onClick: () -> Unit
) {
    // The 66dp circle is clipped before the background, so the fill and the 1dp faint white border
    // share the same round shape.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(66.dp)
            .clip(CircleShape)
            .background(background)
            .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
    ) {
        Icon(icon, label, modifier = Modifier.size(32.dp).rotate(iconRotation), tint = tint)
    }
}

/**
 * Returns right after queueing the copy, so nothing is saved or shown until the PixelCopy callback
 * runs later on the main thread.
 */
internal fun captureCallScreenshot(context: Context) {
    // Screenshots need the activity window; any other context makes this a silent no-op.
    val activity = context as? Activity ?: return
    val window = activity.window ?: return
    // A window not yet laid out reports 0 by 0, and createBitmap throws on a zero size, so each
    // side is kept at 1 or more.
    val bitmap = Bitmap.createBitmap(
        window.decorView.width.coerceAtLeast(1),
        window.decorView.height.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    // The callback is posted to the main looper, which makes the Toast calls below legal.
    PixelCopy.request(
        window,
        bitmap,
        { result ->
            if (result == PixelCopy.SUCCESS) {
                // Any failure in insert, open or compress is swallowed here, so no "saved" toast
                // is shown and no "failed" toast either.
                runCatching {
                    val values = ContentValues().apply {
                        // The millisecond timestamp keeps names distinct between captures; two in
                        // the same millisecond would share a display name.
                        put(MediaStore.Images.Media.DISPLAY_NAME, "vask_call_${System.currentTimeMillis()}.jpg")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    }
                    val resolver = context.contentResolver
                    // No media entry could be created: give up silently.
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: return@runCatching
                    // If no stream can be opened, the empty media entry stays and the toast below
                    // still reports success.
                    resolver.openOutputStream(uri)?.use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream)
                    }
                    Toast.makeText(context, "Screenshot saved", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Any PixelCopy code other than SUCCESS lands here, and no media entry is created
                // in that case.
                Toast.makeText(context, "Screenshot failed", Toast.LENGTH_SHORT).show()
            }
            // Runs on both outcomes, and also after an early return out of runCatching, so the
            // bitmap is freed once PixelCopy no longer writes into it.
            bitmap.recycle()
        },
        Handler(Looper.getMainLooper())
    )
}

/**
 * Any kind not listed, including an empty string, falls back to the earpiece label.
 */
internal fun vaskCallRouteLabelRes(kind: String): Int {
    // Matching is exact and case-sensitive, so "Speaker" or "Bluetooth" also fall through to the
    // earpiece label.
    return when (kind) {
        "bluetooth" -> R.string.route_bluetooth
        "wired" -> R.string.route_wired
        "speaker" -> R.string.route_speaker
        else -> R.string.route_earpiece
    }
}

// Setters for state held by the overlay.
private fun activeCallOverlayLambda9(remoteRendererState: MutableState<SurfaceViewRenderer?>, remoteRenderer: SurfaceViewRenderer) {
                    remoteRendererState.value = remoteRenderer
                }

private fun activeCallOverlayLambda12(localRendererState: MutableState<SurfaceViewRenderer?>, localRenderer: SurfaceViewRenderer) {
                    localRendererState.value = localRenderer
                }

/**
 * The text is stored as given, so an empty string also replaces an earlier camera problem message.
 */
private fun activeCallOverlayLambda16(cameraProblemState: MutableState<String>, it: String) {
                            cameraProblemState.value = it
                        }

private fun activeCallOverlayLambda113Lambda101(
    localVideoOffState: MutableState<Offset>,
    it: Offset
) {
                        localVideoOffState.value = it
                    }

private fun activeCallOverlayLambda113Lambda104(
    localVideoLeftState: MutableState<Offset>,
    it: Offset
) {
                        localVideoLeftState.value = it
                    }

/**
 * Reads animProgress at call time, so a caller inside composition or a draw block is invalidated
 * when the animation value changes.
 */
private fun activeVideoCallSurfaceLambda151(animProgress: State<Float>) = animProgress.value
