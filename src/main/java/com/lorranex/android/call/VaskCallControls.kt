/*
 * Builds the call screen's Compose pieces: a round control button, the dialog that asks for live
 * translation, and the app-wide prompts raised by remote control and drawing during screen
 * sharing. The translator dialog works only through VaskLocalDataStore. It fetches providers when
 * it appears and passes the chosen options to requestTranslator, whose callback either closes the
 * dialog or shows the failure. The remote-control composable reads the call controller's pending
 * control request and pending draw prompt. While a control request is pending for an active call,
 * only that dialog is shown, and the draw prompt waits until the request is answered.
 */
package com.lorranex.android.call

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors

/**
 * A round in-call button with its label under it. [isActive] fills it ([tint], or the accent
 * colour, when given none); [isDestructive] paints it red whatever its state.
 */
@Composable
internal fun VaskCallControl(
    icon: ImageVector,
    labelRes: Int,
    isActive: Boolean = false,
    tint: Color? = null,
    isDestructive: Boolean = false,
    onClick: () -> Unit,
) {
    // The label is resolved once and used twice: as the visible text and as the icon's content
    // description, so a screen reader announces what is printed.
    val label = stringResource(labelRes)
    // The first match wins, so destructive beats active. For example, isDestructive = true with
    // isActive = true and a green tint still gives red. An active button with a null tint falls
    // back to the accent blue.
    val background = when {
        isDestructive -> VaskColors.destructiveRed
        isActive -> tint ?: VaskColors.accentBlue
        else -> VaskColors.cardBackground
    }
    // The icon is white on both filled backgrounds (red or active) and uses the primary text
    // colour on the neutral card background, so it always contrasts with its fill.
    val iconTint = if (isDestructive || isActive) Color.White else VaskColors.primaryText
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Modifier order matters here: the size is fixed first, then the clip, then the
        // background. Because the background comes after the clip, the fill is a 64 dp circle
        // instead of a square.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(background),
        ) {
            Icon(icon, contentDescription = label, tint = iconTint, modifier = Modifier.size(28.dp))
        }
        // The label sits 6 dp under the button, from the column's spacedBy, and uses the secondary
        // colour whatever the button's state.
        Text(label, color = VaskColors.secondaryText, fontSize = 12.sp)
    }
}

/**
 * Asks the backend to start live translation in call [callId]: the provider, the language this
 * user wants to hear and voice cloning come from the translator settings and can be changed here.
 * The other side accepts automatically; the dialog closes once the request is accepted.
 */
@Composable
internal fun TranslatorRequestDialog(store: VaskLocalDataStore, callId: String, onDismiss: () -> Unit) {
    // Both values are read from store state on every recomposition, so the provider list and the
    // default update by themselves when the fetch below completes.
    val providers = store.availableTranslatorProviders.value
    val defaultProvider = store.defaultTranslatorProvider.value
    // This holds only an explicit pick. A blank saved preference becomes null so that the fallback
    // chain computed below decides the provider.
    val selectedProvider = remember {
        mutableStateOf(store.translatorProviderPref.value.takeIf { it.isNotBlank() })
    }
    // The target language starts from the saved output language, or "en" when that is blank.
    // Changes made here stay in the dialog's state and are only sent with the request.
    val targetLanguage = remember { mutableStateOf(store.translatorOutputLanguage.value.ifBlank { "en" }) }
    val voiceClone = remember { mutableStateOf(store.translatorVoiceClone.value) }
    // While true, this disables both buttons and blocks dismissal, so the dialog cannot close
    // before requestTranslator's callback runs.
    val isRequesting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once each time the dialog enters composition. Until providers
    // arrive, the empty list shows the loading row.
    LaunchedEffect(Unit) { store.fetchTranslatorProviders() }

    // The provider is resolved as: the explicit pick, else a non-blank default, else the first
    // available provider, else null. Example: no pick, a blank default and providers [A
    // unavailable, B available] resolve to B.
    val providerId = selectedProvider.value
        ?: defaultProvider.takeIf { it.isNotBlank() }
        ?: providers.firstOrNull { it.available }?.id
    // Languages are looked up under the resolved id. When no id resolves or the store has no list
    // for it, the language section is hidden, but targetLanguage keeps its value and is still
    // sent.
    val languages = providerId?.let { store.translatorProviderLanguages.value[it] }.orEmpty()

    // A tap outside or Back is ignored while a request is in flight. Otherwise it behaves like
    // Cancel.
    AlertDialog(
        onDismissRequest = { if (!isRequesting.value) onDismiss() },
        title = { Text(stringResource(R.string.translator)) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty list shows the loading row whether the fetch is still running or
                // returned nothing, so this row also stands in for "no providers".
                if (providers.isEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.loading), color = VaskColors.secondaryText)
                    }
                } else {
                    Text("Provider", fontWeight = FontWeight.SemiBold)
                    // Every provider is listed, available or not. Unavailable ones are greyed,
                    // marked as unavailable, and cannot be picked.
                    providers.forEach { provider ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = provider.available) { selectedProvider.value = provider.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selection is compared with the resolved providerId rather than the
                            // explicit pick, so a fallback provider shows as selected before the
                            // user has touched anything.
                            RadioButton(
                                selected = provider.id == providerId,
                                onClick = { selectedProvider.value = provider.id },
                                enabled = provider.available,
                            )
                            Text(
                                translatorProviderDisplayName(provider.id) + if (provider.available) "" else " (unavailable)",
                                color = if (provider.available) VaskColors.primaryText else VaskColors.secondaryText,
                            )
                        }
                    }
                }
                if (languages.isNotEmpty()) {
                    Text("I want to hear", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                    // Each entry supplies a language code and its display name. The code is what
                    // gets stored and sent, and the name is only shown.
                    languages.forEach { (code, name) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { targetLanguage.value = code },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button and the whole row both set the same code, so
                            // tapping either selects the language.
                            RadioButton(selected = code == targetLanguage.value, onClick = { targetLanguage.value = code })
                            Text(name, color = VaskColors.primaryText)
                        }
                    }
                }
                // The whole row toggles voice cloning, and the checkbox sets the value directly,
                // so both paths change the same state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { voiceClone.value = !voiceClone.value },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = voiceClone.value, onCheckedChange = { voiceClone.value = it })
                    Text("Translate in my voice", color = VaskColors.primaryText)
                }
                // The failure message appears at the bottom of the scrolling column and is cleared
                // each time a new request starts.
                error.value?.let { Text(it, color = VaskColors.destructiveRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isRequesting.value = true
                    error.value = null
                    store.requestTranslator(
                        callId = callId,
                        providerId = providerId,
                        sourceLanguage = "auto",
                        targetLanguage = targetLanguage.value,
                        voiceClone = voiceClone.value,
                    ) { failure ->
                        isRequesting.value = false
                        // A null failure means the backend accepted the request, so the dialog
                        // closes. Otherwise it stays open with the message. isRequesting is reset
                        // first in both cases so the buttons are enabled again. The source
                        // language is always sent as "auto".
                        if (failure == null) onDismiss() else error.value = "Translator request failed: $failure"
                    }
                },
                enabled = !isRequesting.value,
                content = { VaskCallControlsTranslatorRequestDialogClosure3x2(isRequesting)(this) },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isRequesting.value) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * App-wide prompts of the 1:1 call's screen sharing, drawn over whatever screen is shown: the
 * peer's request to control this screen (answered through respondRemoteControlRequest; control
 * needs the remote-control accessibility service), and the peer's wish to draw on it when the
 * overlay permission is missing.
 */
@Composable
fun RemoteControlRequestDialog(store: VaskLocalDataStore) {
    val context = LocalContext.current
    val controller = store.callController
    // This holds the peer's display name, set when a remote_control_request arrives while this
    // side is sharing its screen. Null means no request is waiting.
    val requester = controller.pendingRemoteControlRequest.value
    val call = store.activeCall.value
    // Both values are needed because the answer goes out through the active call. Without an
    // active call, a pending request shows no dialog here.
    if (requester != null && call != null) {
        // When the service is not connected, Allow still sends an answer, but
        // respondRemoteControlRequest turns it into a refusal with reason
        // accessibility_service_disabled.
        val serviceOn = VaskRemoteControlAccessibilityService.isConnected
        // Dismissing the dialog counts as a refusal, so the peer always gets a response.
        AlertDialog(
            onDismissRequest = { controller.respondRemoteControlRequest(call, false) },
            title = { Text("Remote control request") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("$requester asks to control your screen. They will be able to tap and swipe on it until you or they stop.")
                    if (!serviceOn) {
                        Text(
                            "Turn on the Vask remote control service in the accessibility settings first; until then the request can only be declined.",
                            color = VaskColors.secondaryText,
                            fontSize = 13.sp,
                        )
                        // This opens the system accessibility settings so the user can turn the
                        // service on and answer again.
                        TextButton(
                            onClick = {
                                runCatching {
                                    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context
                                    // that is not an Activity. runCatching drops the failure if no
                                    // settings screen can handle the intent.
                                    context.startActivity(
                                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                            },
                        ) { Text("Open accessibility settings") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { controller.respondRemoteControlRequest(call, true) }) { Text("Allow") }
            },
            dismissButton = {
                TextButton(onClick = { controller.respondRemoteControlRequest(call, false) }) { Text("Deny") }
            },
        )
        // Returning here keeps at most one prompt on screen. A pending draw prompt is shown only
        // after the control request has been answered.
        return
    }

    // This holds the peer's name, set when a draw signal arrives without the overlay permission.
    // Null means no prompt.
    val drawer = controller.pendingDrawOverlayPrompt.value
    if (drawer != null) {
        // Every way out clears the prompt. Since handleScreenDrawSignal raises it at most once per
        // controller, a dismissed prompt does not come back by itself.
        AlertDialog(
            onDismissRequest = { controller.pendingDrawOverlayPrompt.value = null },
            title = { Text("Drawing on your screen") },
            text = { Text("$drawer wants to draw on your shared screen. Allow Vask to display over other apps to see it.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.pendingDrawOverlayPrompt.value = null
                        runCatching {
                            // The "package:" URI opens the overlay permission page for this app
                            // specifically, not the general list.
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    },
                ) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { controller.pendingDrawOverlayPrompt.value = null }) { Text("Not now") }
            },
        )
    }
}
