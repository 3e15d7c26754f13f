/*
 * Shows a dialog where the user types a prompt, picks options and generates media, then gets the
 * result back as a cached file. The composable creates every piece of UI state once with remember
 * and hands the same holders to the content function, so the content and generateVaskMedia read
 * and write one shared set. generateVaskMedia flips the generating flag, does the backend call and
 * file write on a plain thread, and posts the outcome back to the main thread. A LaunchedEffect
 * keyed on that flag drives the simulated progress bar.
 */
package com.lorranex.android.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The VAI92 image/video creator: a prompt + a kind chip (picture / animation /
 * clip), a provider toggle and a quality toggle. Generation runs in the
 * background with a progress bar; the generated media comes from the backend
 * and is cached as a file.
 */
@Composable
fun VaskImageGenDialog(
    store: VaskLocalDataStore,
    chatId: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    val textPrimary = VaskColors.primaryText
    // Secondary text colour follows the dark flag read at composition time, like the surface
    // colour below.
    val textSecondary = if (VaskColors.dark) Color(0xFF94A3B3) else Color(0xFF7A8695)
    val accent = VaskColors.accentBlue

    val promptState = remember { mutableStateOf("") }
    // These defaults are the literal values that generateVaskMedia later maps to backend
    // parameters, so the strings must match its when/if checks.
    val kindState = remember { mutableStateOf("image") }        // image | animation | video
    val providerState = remember { mutableStateOf("standard") } // standard | other
    val qualityState = remember { mutableStateOf("fast") }      // fast | best

    val generatingState = remember { mutableStateOf(false) }
    val generating by generatingState
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    val resultState = remember { mutableStateOf<VaskGeneratedMedia?>(null) }
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState

    // Progress animates toward 90% while the backend renders; the final 10%
    // snaps when the bytes land.
    LaunchedEffect(generating) {
        if (generating) {
            // Resets on every new run; the effect restarts whenever generating changes, and on a
            // change to false the loop is skipped, so the 1f set after completion stays.
            progress = 0f
            while (isActive && progress < 0.9f) {
                delay(350)
                // Each tick closes 9% of the remaining gap to 0.9, e.g. 0 → 0.081 → 0.1547, so the
                // bar slows down and stays below 0.9 until the effect is cancelled.
                progress = (progress + (0.9f - progress) * 0.09f).coerceAtMost(0.9f)
            }
        }
    }

    // Back presses and outside taps are ignored while a generation or send is in flight, so the
    // shared state is not dropped mid-operation.
    Dialog(onDismissRequest = { if (!generating && !sending) onDismiss() }) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = if (VaskColors.dark) Color(0xFF161C24) else Color.White,
            content = { VaskImageGenDialogVaskImageGenDialogClosure3x1(
                textSecondary,
                textPrimary,
                accent,
                keyboard,
                focusManager,
                context,
                store,
                chatId,
                onDismiss,
                generatingState,
                sendingState,
                promptState,
                kindState,
                providerState,
                qualityState,
                errorTextState,
                resultState,
                progressState,
            )() },
        )
    }
}

/**
 * Starts one generation from the current dialog state; it must be called on the main thread
 * because it writes Compose state directly and posts its final writes back to the main looper.
 */
internal fun generateVaskMedia(
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    generatingState: MutableState<Boolean>,
    context: Context,
    promptState: MutableState<String>,
    errorTextState: MutableState<String?>,
    resultState: MutableState<VaskGeneratedMedia?>,
    store: VaskLocalDataStore,
    kindState: MutableState<String>,
    providerState: MutableState<String>,
    qualityState: MutableState<String>,
    progressState: MutableFloatState,
) {
    var generating by generatingState
    val prompt by promptState
    var errorText by errorTextState
    var result by resultState
    val kind by kindState
    val provider by providerState
    val quality by qualityState
    var progress by progressState

    // Guards against double taps: a second call while a run is active does nothing.
    if (generating) return
    keyboard?.hide()
    focusManager.clearFocus()
    runCatching {
        val activity = context.findActivity()
        // Also hides the IME through the window token, alongside the Compose keyboard controller,
        // when an activity can be found; failures are swallowed by runCatching.
        val imm = activity?.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
        imm?.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0)
    }
    val text = prompt.trim()
    // A blank prompt still hides the keyboard but leaves generating, error and result untouched.
    if (text.isEmpty()) return
    generating = true
    errorText = null
    result = null
    Thread {
        // Every failure path ends as null: no session token, a blank base64 field, or any
        // exception thrown by the call, decoding or file write.
        val media = runCatching {
            val token = store.sessionToken() ?: return@runCatching null
            // Maps the dialog's kind, provider and quality values to request parameters; any
            // unexpected value falls to the else branch.
            val type = when (kind) { "animation" -> "gif"; "video" -> "video"; else -> "image" }
            val provName = if (provider == "other") "alibaba" else "openai"
            val qual = if (quality == "best") "advanced" else "standard"
            val obj = store.backendClient().generateMedia(token, type, provName, qual, text)
            val contentType = obj.optString("contentType", "image/png")
            val base64 = obj.optString("base64")
            if (base64.isBlank()) return@runCatching null
            val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
            // Picks the file extension by substring match on the content type, e.g. "image/jpeg"
            // gives "jpg" and "video/mp4" gives "mp4"; anything else becomes "bin".
            val ext = when {
                contentType.contains("gif") -> "gif"
                contentType.contains("png") -> "png"
                contentType.contains("mp4") -> "mp4"
                contentType.contains("jpeg") || contentType.contains("jpg") -> "jpg"
                else -> "bin"
            }
            // The timestamp in the name keeps successive results from overwriting one another in
            // the cache directory.
            val file = File(context.cacheDir, "vask-gen-${System.currentTimeMillis()}.$ext")
            file.writeBytes(bytes)
            VaskGeneratedMedia(file, contentType, file.name)
        }.getOrNull()
        // State writes are posted to the main thread so the composition sees them there; progress
        // jumps to 1f on failure as well as success.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            generating = false
            progress = 1f
            if (media == null) {
                errorText = context.getString(R.string.gen_error)
            } else {
                result = media
            }
        }
    }.start()
}

/**
 * A pill-shaped toggle: when selected it fills with the given colour and shows white text,
 * otherwise it is transparent with coloured text. Disabling it turns off clicks without changing
 * its look.
 */
@Composable
internal fun GenChip(label: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) color else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Produces a file-scheme Uri pointing at this file's path.
 */
internal fun File.toUriCompat(): Uri = Uri.fromFile(this)

/** The activity behind a (possibly wrapped) context; null when there is none. */
private fun Context.findActivity(): android.app.Activity? {
    var current: Context? = this
    // Walks the baseContext chain of wrappers and stops at the first context that is not a
    // ContextWrapper.
    while (current is android.content.ContextWrapper) {
        if (current is android.app.Activity) return current
        current = current.baseContext
    }
    return null
}
