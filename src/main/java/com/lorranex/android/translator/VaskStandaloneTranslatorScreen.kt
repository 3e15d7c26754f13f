/*
 * Runs a standalone two-way translation session from a Compose screen. Languages and provider are
 * read from and written back to the data store, and each setting falls back to a default when
 * blank. Start is allowed only with headphones connected, the RECORD_AUDIO permission granted and
 * no call active; then a provider credential is fetched and handed to the engine's start.
 * Screen-local flags (permission, headphones, fetch in progress, errors, open dialogs) drive what
 * is shown. The disposal flag is set before the engine stops, so a credential reply that arrives
 * after the user leaves the screen starts nothing.
 */
package com.lorranex.android.translator

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.settings.translatorLanguageDisplayName
import com.lorranex.android.settings.fallbackTranslatorLanguages
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import kotlinx.coroutines.delay

// Standalone translator tool screen. All translator behavior is delegated to
// `VaskDirectTranslator` (engine) + `VaskStandaloneAudio` (audio).
//
// While a call is active the tool cannot be started.
//
// Starting is gated on headphones + RECORD_AUDIO permission: when no
// headphones are connected, the start button is disabled.
@Composable
fun VaskStandaloneTranslatorScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit,
    onNavigate: (Screen) -> Unit,
    /// Optional target vault for transcript save-to-vault. When non-null,
    /// the engine's `onSessionComplete` callback saves each finished session
    /// via `store.saveTranslatorSession`. When null, transcripts stay ephemeral.
    initialVaultId: String? = null,
) {
    // The context is used for the permission check and for the application context given to the
    // audio adapter.
    val ctx = LocalContext.current

    // Engine + audio adapter, constructed once per composition.
    val translator = remember {
        // The application context, not the screen's context, goes to the audio adapter, so the
        // adapter does not hold on to the hosting activity.
        VaskDirectTranslator(audio = VaskStandaloneAudio(ctx.applicationContext))
    }

    // Wire the transcript save-to-vault callback — only when a target vault
    // has been selected.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entering composition and captures the vault id at
        // that moment. A later change of the parameter does not rewire the callback.
        val vaultId = initialVaultId
        if (vaultId != null) {
            // Assigning the callback here means it is in place before any session can complete,
            // because sessions start only from a user tap.
            translator.onSessionComplete = { record ->
                store.saveTranslatorSession(record, vaultId)
            }
        }
    }

    // Tear the engine down on screen exit.
    val disposed = remember { mutableStateOf(false) }
    // onDispose runs when the screen leaves composition; it is the only place the engine is
    // stopped other than the Stop button.
    DisposableEffect(Unit) {
        onDispose {
            // This flag is set before stop so that the pending credential callback in requestStart
            // sees it and returns without starting a new session.
            disposed.value = true
            translator.stop()
        }
    }

    // Audio route is polled every two seconds.
    val headphonesConnected = remember { mutableStateOf(translator.audioHasHeadphones()) }
    // The loop lives in this effect's coroutine and ends when the screen leaves composition,
    // because the delay suspension point observes cancellation.
    LaunchedEffect(Unit) {
        while (true) {
            // The start button and the headphone icon tint both read this value, so they can lag a
            // real route change by up to two seconds.
            headphonesConnected.value = translator.audioHasHeadphones()
            delay(2000)
        }
    }

    // RECORD_AUDIO runtime permission — requested when the user starts the
    // engine without it being granted.
    val hasPermission = remember {
        // The permission is checked once on first composition and afterwards changes only through
        // the launcher result below. A grant made outside the app while the screen stays open is
        // not seen.
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // After the user grants the permission, nothing restarts the session; the user has to tap
    // Start again, and requestStart then proceeds past the permission check.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission.value = granted
    }

    // Current engine state, mode and error.
    val engineState = translator.state.value
    val engineMode = translator.mode.value
    val engineError = translator.error.value

    // Active-call guard — the tool cannot be started during a call.
    val activeCall = store.activeCall.value
    // Any non-null active call counts as a call in progress; its contents are not inspected.
    val callActive = activeCall != null

    // Pinned selection — languages + active provider, with defaults when blank.
    val provider = store.standaloneProvider.value.ifBlank {
        "alibaba"
    }
    // For example, if nothing is stored yet, the screen treats "en" as My language and "auto" as
    // Their language.
    val myLanguage = store.standaloneMyLanguage.value.ifBlank {
        "en"
    }
    val theirLanguage = store.standaloneTheirLanguage.value.ifBlank {
        "auto"
    }
    // Only Their language gets a display name. My language is shown as its raw code both in the
    // direction card and in its row.
    val theirDisplayName = if (theirLanguage == "auto") {
        stringResource(R.string.auto)
    } else {
        translatorLanguageDisplayName(theirLanguage)
    }

    // Result of the most recent start attempt — shown under the content when
    // non-null.
    val startError = remember { mutableStateOf<String?>(null) }

    // Credential resolution in-flight flag + most recent fetch error.
    val credentialFetching = remember { mutableStateOf(false) }
    // This error is kept apart from startError: it is shown only while the engine is Off and no
    // call is active, whereas the start error is shown in every state.
    val credentialError = remember { mutableStateOf<String?>(null) }

    // Which picker dialog is open.
    val showingMyLangPicker = remember { mutableStateOf(false) }
    // Each picker has its own flag, and every dialog's select and dismiss paths clear only that
    // flag.
    val showingTheirLangPicker = remember { mutableStateOf(false) }
    val showingProviderPicker = remember { mutableStateOf(false) }

    // Language choices for the selected provider.
    val languages = remember(provider) { fallbackTranslatorLanguages(provider) }

    // Called only from the start button while the engine is neither Starting nor Active. That
    // includes the Error state, so a failed session can be retried from here.
    fun requestStart() {
        // Errors from the previous attempt are cleared first, so that every exit path below,
        // including the early returns, leaves only the current outcome on screen.
        startError.value = null
        credentialError.value = null
        if (!headphonesConnected.value) return // button is disabled in this state
        if (!hasPermission.value) {
            // Start does not go ahead after the prompt; the launcher result only updates
            // hasPermission.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Resolve the credential for the provider at start time.
        credentialFetching.value = true
        // The callback may fire after the user has changed languages; it starts with the provider
        // and languages captured when Start was tapped, and does nothing once the screen is left.
        store.fetchStandaloneTranslatorCredential(provider) { apiKey, region, err ->
            credentialFetching.value = false
            // The fetch flag is cleared before this check, so it is reset even when the screen has
            // been left.
            if (disposed.value) return@fetchStandaloneTranslatorCredential
            if (apiKey == null) {
                // A missing key with no message still yields a visible error, shown through the
                // credential-failed string.
                credentialError.value = err ?: "credential_missing"
                return@fetchStandaloneTranslatorCredential
            }
            // Whatever start returns becomes the start error, so a null return also clears any
            // message shown earlier.
            startError.value = translator.start(provider, apiKey, region, myLanguage, theirLanguage)
        }
    }

    VaskDetailScreen(
        titleRes = R.string.standalone_translator,
        onBack = onBack,
    ) {
        // Card 1 — direction display
        VaskCard {
            // Shows the translation direction, source to target, with the headphone icon tinted by
            // the polled headphone state.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "$theirDisplayName → $myLanguage",
                    color = VaskColors.primaryText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = Icons.Default.Headphones,
                    contentDescription = null,
                    tint = if (headphonesConnected.value) VaskColors.accentBlue else VaskColors.secondaryText,
                )
            }
        }

        // Card 2 — language pickers + provider. Each row opens a picker;
        // disabled while a session is not off.
        val sessionActive = engineState != DirectTranslatorState.Off
        VaskCard {
            LanguageRow(
                label = stringResource(R.string.standalone_my_language),
                value = myLanguage,
                enabled = !sessionActive,
                onClick = { showingMyLangPicker.value = true },
            )
            LanguageRow(
                label = stringResource(R.string.standalone_their_language),
                value = theirDisplayName,
                enabled = !sessionActive,
                onClick = { showingTheirLangPicker.value = true },
            )
            LanguageRow(
                label = stringResource(R.string.standalone_provider),
                value = when (provider) {
                    "openai" ->
                        stringResource(R.string.standalone_provider_standard)
                    else ->
                        stringResource(R.string.standalone_provider_advanced)
                },
                enabled = !sessionActive,
                onClick = { showingProviderPicker.value = true },
            )
        }

        // Guard messages — disabled-state explainers.
        if (engineError != null) {
            // The engine's error is shown in any state in which it is non-null, independent of the
            // guards below.
            Text(
                text = stringResource(R.string.standalone_error_prefix, engineError),
                color = Color(0xFFE5484D),
                fontSize = 13.sp,
            )
        }
        // While a session is running this message is hidden, because the Stop button stays usable
        // even during a call.
        if (callActive && engineState == DirectTranslatorState.Off) {
            Text(
                text = stringResource(R.string.standalone_call_active),
                color = Color(0xFFE5484D),
                fontSize = 13.sp,
            )
        }
        // Credential failures are hidden once the engine leaves Off, so a later successful start
        // does not keep showing the old error.
        if (engineState == DirectTranslatorState.Off && !callActive) {
            val credError = credentialError.value
            if (credError != null) {
                Text(
                    text = stringResource(
                        R.string.standalone_credential_failed,
                        credError,
                    ),
                    color = Color(0xFFE5484D),
                    fontSize = 13.sp,
                )
            }
        }

        // Start/Stop button. Disabled while a call is active, while a
        // credential fetch is in flight, or while no headphones are connected.
        val isActive = engineState == DirectTranslatorState.Active ||
            engineState == DirectTranslatorState.Starting
        // While a session is active the button is Stop and stays enabled.
        val startDisabled = !isActive &&
            (callActive || credentialFetching.value || !headphonesConnected.value)

        // isActive is captured when the screen composes, so a tap always acts on the state that
        // was last drawn.
        androidx.compose.material3.Button(
            onClick = { if (isActive) translator.stop() else requestStart() },
            enabled = !startDisabled,
            shape = RoundedCornerShape(18.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = if (isActive) Color(0xFFE5484D) else com.lorranex.android.ui.VaskColors.accentBlue,
            ),
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text(
                text = when {
                    isActive -> stringResource(R.string.standalone_stop)
                    else -> stringResource(R.string.standalone_start)
                },
            )
        }

        // Mode toggle — visible while a session is live or has failed.
        if (isActive || engineState == DirectTranslatorState.Error) {
            // In the Error state the row is still shown, but both buttons are disabled, so the
            // last mode stays visible without being changeable.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons call toggleMode, so a tap flips the mode even on the button that is
                // already selected.
                ModeButton(
                    label = stringResource(R.string.standalone_mode_listen),
                    icon = Icons.Default.Headphones,
                    selected = engineMode == DirectTranslatorMode.Listen,
                    enabled = isActive,
                    modifier = Modifier.weight(1f),
                    onClick = { translator.toggleMode() },
                )
                ModeButton(
                    label = stringResource(R.string.standalone_mode_speak),
                    icon = Icons.Default.RecordVoiceOver,
                    selected = engineMode == DirectTranslatorMode.Speak,
                    enabled = isActive,
                    modifier = Modifier.weight(1f),
                    onClick = { translator.toggleMode() },
                )
            }
            // The hint follows the engine's current mode, not the button that was tapped.
            Text(
                text = stringResource(
                    if (engineMode == DirectTranslatorMode.Listen)
                        R.string.standalone_mode_listen_hint
                    else R.string.standalone_mode_speak_hint,
                ),
                color = com.lorranex.android.ui.VaskColors.secondaryText,
                fontSize = 12.sp,
            )
        }

        // Card 3 — last transcript
        if (isActive) {
            VaskCard {
                // A null transcript is shown as empty text, so the card still appears as soon as a
                // session starts.
                Text(
                    text = translator.translatedTranscript.value.orEmpty(),
                    color = VaskColors.primaryText,
                    fontSize = 14.sp,
                )
            }
        }

        // Start error returned by the engine.
        val err = startError.value
        if (err != null) {
            Text(
                text = stringResource(R.string.standalone_start_error, err),
                color = Color(0xFFE5484D),
                fontSize = 13.sp,
            )
        }
    }

    // The dialogs are drawn outside the detail screen's content; AlertDialog opens in its own
    // window, so placing them here changes nothing about the layout.
    if (showingMyLangPicker.value) {
        LanguagePickerDialog(
            title = stringResource(R.string.standalone_my_language),
            options = languages,
            selected = myLanguage,
            onSelect = { code ->
                store.setStandaloneMyLanguage(code)
                showingMyLangPicker.value = false
            },
            onDismiss = { showingMyLangPicker.value = false },
        )
    }
    // This picker reuses the provider's language list. Only this picker adds the auto option,
    // which is why Their language alone can be "auto".
    if (showingTheirLangPicker.value) {
        // "auto" (auto-detect source) is offered only for Their language.
        val theirOptions = listOf("auto" to stringResource(R.string.auto)) + languages
        LanguagePickerDialog(
            title = stringResource(R.string.standalone_their_language),
            options = theirOptions,
            selected = theirLanguage,
            onSelect = { code ->
                store.setStandaloneTheirLanguage(code)
                showingTheirLangPicker.value = false
            },
            onDismiss = { showingTheirLangPicker.value = false },
        )
    }
    if (showingProviderPicker.value) {
        // Picking a provider changes languages on the next composition through the remember key.
        // Languages already stored are kept as they are.
        ProviderPickerDialog(
            title = stringResource(R.string.standalone_provider),
            selected = provider,
            onSelect = { code ->
                store.setStandaloneProvider(code)
                showingProviderPicker.value = false
            },
            onDismiss = { showingProviderPicker.value = false },
        )
    }
}

/// Provider choice picker (Advanced / Standard).
@Composable
private fun ProviderPickerDialog(
    title: String,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Lists the two provider codes the store accepts. The main screen labels "openai" as Standard
    // and every other code as Advanced, so an unknown stored code is shown as Advanced here but
    // matches no row.
    val options = listOf(
        "alibaba" to
            stringResource(R.string.standalone_provider_advanced),
        "openai" to
            stringResource(R.string.standalone_provider_standard),
    )
    // confirmButton is empty because tapping a row both saves the choice and closes the dialog;
    // Done only dismisses without changing anything.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Done calls the same handler as tapping outside the dialog.
                Text(stringResource(R.string.done))
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A row is highlighted only when its code equals the selected code exactly; if the
                // selected code is not in the list, no row is highlighted.
                for ((code, name) in options) {
                    Text(
                        text = name,
                        color = if (code == selected) {
                            com.lorranex.android.ui.VaskColors.accentBlue
                        } else {
                            com.lorranex.android.ui.VaskColors.primaryText
                        },
                        fontWeight = if (code == selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(code) }
                            .padding(vertical = 10.dp),
                    )
                }
            }
        },
    )
}

/// A simple language picker (code → display name list) rendered as an
/// `AlertDialog` list. The selected row is highlighted with the accent colour.
@Composable
private fun LanguagePickerDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Same structure as the provider picker, but the caller supplies the options. The callers'
    // onSelect handlers close the dialog after saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.done))
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Options are shown in the order given, each as a code and display name pair, with
                // the display name shown and the code passed to onSelect.
                for ((code, name) in options) {
                    val rowColor =
                        if (code == selected) com.lorranex.android.ui.VaskColors.accentBlue
                        else com.lorranex.android.ui.VaskColors.primaryText
                    val rowFontWeight =
                        if (code == selected) FontWeight.Bold else FontWeight.Normal
                    Text(
                        text = name,
                        color = rowColor,
                        fontWeight = rowFontWeight,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(code) }
                            .padding(vertical = 10.dp),
                    )
                }
            }
        },
    )
}

/// Label/value row that opens the picker on tap (label on the leading edge,
/// value pinned to the trailing edge).
@Composable
private fun LanguageRow(
    label: String,
    value: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When enabled is false, taps are ignored, but the colours do not change, so a locked row
    // looks the same as an active one.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
    ) {
        // The label takes the remaining width through the weight, which pushes the value to the
        // trailing edge.
        Text(
            text = label,
            color = com.lorranex.android.ui.VaskColors.secondaryText,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = com.lorranex.android.ui.VaskColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/// Pill-style mode toggle. Selected mode is filled with the accent colour;
/// unselected mode uses the card background.
@Composable
private fun ModeButton(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When the button is disabled, the disabled colours below replace these. In the Error state,
    // the selected and unselected buttons therefore look identical.
    val bg = if (selected) com.lorranex.android.ui.VaskColors.accentBlue
    else com.lorranex.android.ui.VaskColors.cardBackground
    val fg = if (selected) Color.White else com.lorranex.android.ui.VaskColors.primaryText
    androidx.compose.material3.Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = bg,
            contentColor = fg,
            disabledContainerColor = com.lorranex.android.ui.VaskColors.cardBackground,
            disabledContentColor = com.lorranex.android.ui.VaskColors.secondaryText,
        ),
        modifier = modifier.height(52.dp),
    ) {
        // The icon is decorative (no content description); the label text beside it names the mode
        // for accessibility.
        androidx.compose.material3.Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
