/*
 * Compose detail screens for the settings area: a plain text card, an About screen with a
 * development section and local reset, routing options, a live log viewer and a help form with
 * attachments. Every screen is wrapped in VaskDetailScreen and gets a VaskLocalDataStore plus an
 * onBack callback. The two network helpers at the end read the store's backend base URL and
 * session token and send a bearer-authorised HttpURLConnection request. Blocking work runs off the
 * main thread, on Dispatchers.IO or a plain Thread, and results come back to the UI by writing
 * Compose state, posting through a main-looper Handler where a worker thread is involved.
 */
package com.lorranex.android.settings

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.resetLocalSetup
import com.lorranex.android.data.submitLiveLogs
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskLiveLog
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.SettingsSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * titleRes is used twice, once for the screen's title bar and once inside the card content, so
 * both always show the same string.
 */
@Composable
fun SimpleSettingsDetail(
    titleRes: Int,
    bodyRes: Int,
    iconPainter: androidx.compose.ui.graphics.painter.Painter,
    onBack: () -> Unit
) {
    VaskDetailScreen(titleRes = titleRes, onBack = onBack) {
        VaskCard {
            simpleSettingsCardContent(titleRes = titleRes, bodyRes = bodyRes, iconPainter = iconPainter)
        }
    }
}

@Composable
fun AboutScreen(
    store: VaskLocalDataStore,
    navigate: (Screen) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Plain remember rather than rememberSaveable, so an open dialog and the developer flag are
    // lost on a configuration change, and the flag is fetched again.
    val showResetDialog = remember { mutableStateOf(false) }
    val isDeveloper = remember { mutableStateOf(false) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition; the block
    // runs on the IO dispatcher, and only its result is written back to state here.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val enabled = withContext(Dispatchers.IO, VaskSettingsDetailScreensAboutScreenClosure1x1x1(store))
        isDeveloper.value = enabled
    }

    VaskDetailScreen(titleRes = R.string.about, onBack = onBack) {
        VaskCard {
            aboutVaskIdentityContent()
        }
        // isDeveloper starts false, so the development section stays hidden until the IO block
        // returns true, and stays hidden if it returns false.
        if (isDeveloper.value) {
            SettingsSection(title = R.string.development) {
                VaskSettingsDetailScreensAboutScreenClosure2x1(showResetDialog)(this)
            }
        }
    }

    // The dialog sits outside VaskDetailScreen, so it draws over the whole screen. Confirming
    // hides it first, then calls resetLocalSetup and leaves the screen through onBack.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            title = { aboutResetDialogTitle() },
            text = { aboutResetDialogText() },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog.value = false
                    store.resetLocalSetup()
                    onBack()
                }) {
                    Text(text = stringResource(R.string.reset))
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog.value = false }) {
                    Text(text = stringResource(R.string.cancel))
                }
            }
        )
    }
}

@Composable
fun RoutingScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both sections read and write the same store; only the mode selector is given the Context.
    VaskDetailScreen(titleRes = R.string.routing, onBack = onBack) {
        SettingsSection {
            RoutingModeSelectorContent(context = context, store = store)
        }
        SettingsSection(title = R.string.turn_region) {
            routingRegionContent(store = store)
        }
    }
}

@Composable
fun LiveLogsScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Pausing only stops logText from being refreshed; the polling loop keeps running and keeps
    // updating generation.
    val isPaused = remember { mutableStateOf(false) }
    val sendState = remember { mutableStateOf<String?>(null) }
    // Seeded with a snapshot so the panel shows existing lines at once instead of staying empty
    // until the first two-second tick.
    val logText = remember { mutableStateOf(VaskLiveLog.snapshot()) }
    val generation = remember { mutableStateOf(VaskLiveLog.currentGeneration()) }

    // Poll for new logs every 2 seconds
    androidx.compose.runtime.LaunchedEffect(Unit) {
        VaskLiveLog.append("live_logs.screen_opened")
        // The loop has no exit of its own; it stops when the effect's coroutine is cancelled as
        // the screen leaves composition, and delay is where that cancellation takes effect.
        while (true) {
            delay(2000)
            val newGen = VaskLiveLog.currentGeneration()
            generation.value = newGen
            if (!isPaused.value) {
                val fresh = VaskLiveLog.recent(120)
                // The state is written only when the text differs from what is already shown.
                if (fresh != logText.value) logText.value = fresh
            }
        }
    }

    VaskDetailScreen(titleRes = R.string.live_logs, onBack = onBack) {
        // Toolbar row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(
                onClick = { isPaused.value = !isPaused.value }
            ) {
                VaskSettingsDetailScreensLiveLogsScreenClosure2x1x2(isPaused)(this)
            }
            // Clearing empties both the shared log and the shown text, so the panel is blank
            // straight away rather than at the next poll.
            OutlinedButton(
                onClick = {
                    VaskLiveLog.clear()
                    logText.value = ""
                }
            ) {
                liveLogsClearLabel()
            }
            // sendState moves from null to "sending", then to "sent:<id>" or "failed", and back to
            // null after 4000 ms. While it is not null the button is disabled and the click guard
            // does nothing. For example, a returned id "abcdef123456" is shown as "sent:abcdef12",
            // and a null id as "sent:?".
            Button(
                onClick = {
                    if (sendState.value == null) {
                        sendState.value = "sending"
                        store.submitLiveLogs { ticketId, error ->
                            sendState.value = if (error == null) {
                                "sent:${ticketId?.take(8) ?: "?"}"
                            } else {
                                "failed"
                            }
                            // Posting to the main looper ensures the reset to null runs on the UI
                            // thread whatever thread the callback was called on.
                            Handler(Looper.getMainLooper()).postDelayed({
                                sendState.value = null
                            }, 4000)
                        }
                    }
                },
                enabled = sendState.value == null
            ) {
                LiveLogsSendButtonContent(sendState = sendState)
            }
            Spacer(modifier = Modifier.weight(1f))
            // The count is read during composition, so it only changes when this row recomposes,
            // for example after logText changes.
            Text(
                text = "${VaskLiveLog.count()} lines",
                fontSize = 11.sp,
                color = VaskColors.secondaryText
            )
        }

        // Log output panel
        Text(
            text = logText.value,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            color = VaskColors.primaryText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 0.dp)
        )
    }
}

@Composable
fun HelpScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current

    // Only the message text survives a configuration change; the attachment choices and send
    // status use plain remember.
    val message = rememberSaveable { mutableStateOf("") }
    val screenshotUri = remember { mutableStateOf<Uri?>(null) }
    val videoUri = remember { mutableStateOf<Uri?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val resultText = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // If the picker is cancelled the callback receives null, which clears any earlier selection.
    val screenshotPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> screenshotUri.value = uri }

    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> videoUri.value = uri }

    VaskDetailScreen(titleRes = R.string.help, onBack = onBack) {
        VaskCard {
            helpIntroContent()
        }
        SettingsSection(title = R.string.message) {
            VaskSettingsDetailScreensHelpScreenClosure1x1(message)(this)
        }
        SettingsSection(title = R.string.attachments) {
            VaskSettingsDetailScreensHelpScreenClosure1x2(
                screenshotPicker,
                videoPicker,
                screenshotUri,
                videoUri
            )(this)
        }
        // A message of only whitespace counts as empty; with no attachments as well, the button
        // stays disabled. canSend also blocks a second send while one is running.
        val hasContent = message.value.isNotBlank() || screenshotUri.value != null || videoUri.value != null
        val canSend = hasContent && !isSending.value
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = canSend,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (canSend) VaskColors.accentBlue else VaskColors.secondaryText.copy(alpha = 0.3f),
                contentColor = Color.White
            ),
            onClick = {
                isSending.value = true
                resultText.value = null
                errorText.value = null
                val text = message.value.trim()
                Thread {
                    // The attachments are read here, off the main thread, each stream closed once read.
                    val shoot = screenshotUri.value?.let { uri ->
                        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    }
                    // Each attachment is read fully into memory; if opening or reading fails it
                    // becomes null and is left out of the request without any message.
                    val vid = videoUri.value?.let { uri ->
                        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    }
                    val ticketId = submitSupportTicket(store, text, shoot, vid)
                    // State is changed back on the main thread. On success the form is cleared and
                    // only the first 8 characters of the returned id are shown; a null result
                    // shows the failure string.
                    Handler(Looper.getMainLooper()).post {
                        isSending.value = false
                        if (ticketId != null) {
                            resultText.value = "Sent \u2014 ticket ${ticketId.take(8)}"
                            message.value = ""
                            screenshotUri.value = null
                            videoUri.value = null
                        } else {
                            errorText.value = context.getString(R.string.failed_to_send)
                        }
                    }
                }.start()
            }
        ) {
            VaskSettingsDetailScreensHelpScreenClosure1x4(hasContent, isSending)(this)
        }
        resultText.value?.let { text ->
            VaskCard {
                VaskSettingsDetailScreensHelpScreenClosure1x5x1(text)(this)
            }
        }
        errorText.value?.let { text ->
            VaskCard {
                VaskSettingsDetailScreensHelpScreenClosure1x6x1(text)(this)
            }
        }
    }
}

/**
 * runCatching is inline, so the early return false statements leave the function itself. The
 * result is false when there is no session token, on a non-2xx status, on any thrown exception, or
 * when the JSON has no "enabled" key.
 */
internal fun fetchDevStatus(store: VaskLocalDataStore): Boolean = runCatching {
    val baseUrl = store.backendClient().baseUrl()
    val token = store.sessionToken() ?: return false
    val url = java.net.URL("${baseUrl.trimEnd(*charArrayOf())}/dev/me")
    val conn = url.openConnection() as java.net.HttpURLConnection
    // The finally block disconnects even when the function returns early on a bad status.
    try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (conn.responseCode !in 200..299) return false
        val response = conn.inputStream.bufferedReader().use { it.readText() }
        JSONObject(response).optBoolean("enabled")
    } finally {
        conn.disconnect()
    }
}.getOrDefault(false)

// Posts the ticket as multipart form data; returns null on any failure.
private fun submitSupportTicket(
    store: VaskLocalDataStore,
    text: String,
    screenshot: ByteArray?,
    video: ByteArray?
): String? = runCatching {
    // The request body is written by hand in multipart form: the text field always, then the
    // screenshot and video parts only when their bytes are present.
    val baseUrl = store.backendClient().baseUrl()
    val token = store.sessionToken() ?: return null
    // The boundary is built from the current time in milliseconds; it must not appear inside any
    // part's bytes, or the server will split the body in the wrong place.
    val boundary = "vask-${System.currentTimeMillis()}"
    val url = java.net.URL("${baseUrl.trimEnd(*charArrayOf())}/support/tickets")
    val conn = url.openConnection() as java.net.HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.doOutput = true
        val os = conn.outputStream.buffered()

        // Each part starts with "--" and the boundary, then its headers, a blank line, the value
        // and a closing CRLF.
        fun writeField(name: String, value: String) {
            os.write("--$boundary\r\n".toByteArray())
            os.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
            os.write(value.toByteArray())
            os.write("\r\n".toByteArray())
        }

        fun writeFile(name: String, filename: String, contentType: String, data: ByteArray) {
            os.write("--$boundary\r\n".toByteArray())
            os.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$filename\"\r\n".toByteArray())
            os.write("Content-Type: $contentType\r\n\r\n".toByteArray())
            os.write(data)
            os.write("\r\n".toByteArray())
        }

        writeField("text", text)
        if (screenshot != null) writeFile("screenshot", "screenshot.jpg", "image/jpeg", screenshot)
        if (video != null) writeFile("video", "video.mp4", "video/mp4", video)
        // The closing boundary ends with "--", which marks the end of the multipart body; without
        // it the body is incomplete.
        os.write("--$boundary--\r\n".toByteArray())
        os.flush()
        // The stream is flushed and closed before responseCode is read, so the whole body has been
        // handed to the connection before the reply is read.
        os.close()

        // Any non-2xx status gives null, the same result that thrown exceptions give through
        // getOrNull.
        if (conn.responseCode !in 200..299) return null
        val response = conn.inputStream.bufferedReader().use { it.readText() }
        JSONObject(response).optString("")
    } finally {
        conn.disconnect()
    }
}.getOrNull()
