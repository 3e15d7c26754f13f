/*
 * Builds the translator settings screens in Compose. The main screen keeps the store's preference
 * holders, fetches the provider language map, and keeps the chosen output language valid for the
 * current provider. When asked, it shows only the voice-recording sub-screen, which records 16 kHz
 * mono 16-bit PCM from the microphone on a background thread and wraps it in a WAV header. That
 * sub-screen plays the sample back through a temp file and MediaPlayer, then passes the bytes to
 * onSave, which uploads them and turns voice clone on. Player and playback state live in
 * MutableState holders shared with top-level helpers, which release any existing player before
 * recording or starting playback.
 */
package com.lorranex.android.settings

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.SettingsSection
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.delay

/**
 * Fallback prompt, used when voiceCloneTexts has no entry for the current output language code.
 */
private val defaultVoiceCloneText =
    "Please read this text aloud at a natural pace. " +
        "Speak clearly and at a comfortable volume. " +
        "Try to pronounce each word carefully."

/**
 * Read-aloud prompts keyed by output language code. The lookup at 157 uses outputLang.value as an
 * exact key, so any code not listed here, such as "ja", gets defaultVoiceCloneText.
 */
private val voiceCloneTexts =
    mapOf(
        "en" to
            "The North Wind and the Sun were having a dispute about which of them was stronger. " +
            "A traveler came along wrapped in a thick cloak. They agreed that the first one to make " +
            "the traveler take off his cloak would be the winner. The North Wind blew with all his " +
            "might, but the traveler pulled his cloak tighter around his shoulders. The wind howled " +
            "through the trees and rattled the window shutters of every cottage in the village. " +
            "Then the Sun shone warmly, and the air grew gentle and mild. Birds began to sing in " +
            "the branches, and flowers opened their petals to the light. The traveler smiled, wiped " +
            "his brow, and soon took off his cloak entirely. The North Wind had to admit that warmth " +
            "and kindness were stronger than force and fury.",
        "ru" to
            "Северный ветер и солнце спорили, кто из них сильнее. Мимо проходил путник, укутанный " +
            "в тёплый плащ. Они договорились, что победит тот, кто первым заставит путника снять плащ. " +
            "Северный ветер подул со всей силой, закружил листья, согнул деревья, но путник лишь " +
            "плотнее закутался в свой плащ и ускорил шаг. Ветер завывал в трубах, срывал черепицу " +
            "с крыш и гнал облака по небу. Тогда солнце выглянуло из-за туч и пригрело по-весеннему. " +
            "Птицы запели на ветках, цветы раскрыли свои лепестки, а путник улыбнулся, вытер лоб " +
            "и с удовольствием снял свой плащ. Ветру пришлось признать, что тепло и ласка сильнее, " +
            "чем сила и ярость.",
        "es" to
            "El viento del norte y el sol discutían sobre cuál era más fuerte. Un viajero pasó " +
            "envuelto en una gruesa capa. Acordaron que el primero en hacer que el viajero se " +
            "quitara la capa sería el ganador. El viento sopló con todas sus fuerzas, doblando " +
            "los árboles y levantando el polvo del camino, pero el viajero se envolvió más en " +
            "su capa y apretó el paso. Entonces el sol salió de entre las nubes y brilló " +
            "cálidamente. Los pájaros cantaron en las ramas, las flores abrieron sus pétalos " +
            "y el viajero, sonriendo, se secó la frente y se quitó la capa con gusto. El viento " +
            "tuvo que admitir que la calidez y la bondad eran más fuertes que la fuerza bruta.",
        "fr" to
            "Le vent du nord et le soleil se disputaient pour savoir lequel était le plus fort. " +
            "Un voyageur passa, enveloppé dans un épais manteau. Ils convinrent que le premier " +
            "à obliger le voyageur à ôter son manteau serait le vainqueur. Le vent souffla de " +
            "toutes ses forces, pliant les arbres et soulevant la poussière du chemin, mais le " +
            "voyageur serra son manteau plus fort et pressa le pas. Alors le soleil sortit de " +
            "derrière les nuages et brilla chaleureusement. Les oiseaux chantèrent dans les " +
            "branches, les fleurs ouvrirent leurs pétales, et le voyageur, souriant, essuya son " +
            "front et enleva son manteau avec plaisir. Le vent dut admettre que la chaleur et " +
            "la douceur étaient plus fortes que la violence.",
        "de" to
            "Der Nordwind und die Sonne stritten sich, wer von ihnen stärker sei. Ein " +
            "Wanderer kam vorbei, eingehüllt in einen dicken Mantel. Sie vereinbarten, dass " +
            "derjenige gewinnen würde, der den Wanderer als ersten dazu bringt, seinen Mantel " +
            "auszuziehen. Der Wind blies mit aller Kraft, beugte die Bäume und wirbelte den " +
            "Staub auf, doch der Wanderer zog seinen Mantel fester und beschleunigte seinen " +
            "Schritt. Dann kam die Sonne hinter den Wolken hervor und schien warm und " +
            "freundlich. Die Vögel sangen in den Zweigen, die Blumen öffneten ihre Blütenblätter, " +
            "und der Wanderer lächelte, wischte sich die Stirn und zog seinen Mantel mit Freude " +
            "aus. Der Wind musste zugeben, dass Wärme und Freundlichkeit stärker waren als rohe Gewalt.",
    )

/**
 * The store's holders are captured once with remember, so the same objects are shared with the
 * child pickers that write through them. While showVoiceRecording is true, only the recording
 * screen is composed and the function returns before building the settings sections.
 */
@Composable
fun TranslatorSettingsScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val enabled = remember { store.translatorEnabled }
    val provider = remember { store.translatorProviderPref }
    val outputLang = remember { store.translatorOutputLanguage }
    val voiceClone = remember { store.translatorVoiceClone }
    var showVoiceRecording by remember { mutableStateOf(false) }
    // Guards onSave against starting a second upload while one is still pending. It is cleared in
    // the upload callback on both success and error.
    var uploading by remember { mutableStateOf(false) }
    var uploadError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time this screen enters composition. It refreshes the
    // provider-to-languages map read below.
    LaunchedEffect(Unit) {
        store.fetchTranslatorProviders()
    }

    // Recomputed on every composition. A provider id missing from the map, for example while the
    // map is still empty, uses fallbackTranslatorLanguages for that id instead.
    val providerMap = store.translatorProviderLanguages.value
    val providerLangs =
        providerMap[provider.value]
            ?: fallbackTranslatorLanguages(provider.value)

    // Reset output language when it is not offered by the current provider
    LaunchedEffect(providerLangs) {
        // Runs again whenever providerLangs changes. Example: outputLang "ja" with list [en, de]
        // becomes "en"; with [de, fr] it becomes "de"; with an empty list it becomes "en". Both
        // the local holder and the store are updated, so the picker and the saved preference
        // agree.
        if (providerLangs.none { it.first == outputLang.value }) {
            if (providerLangs.any { it.first == "en" }) {
                outputLang.value = "en"
                store.setTranslatorOutputLanguage("en")
            } else {
                // firstOrNull makes an empty language list fall back to "en" instead of throwing.
                outputLang.value = providerLangs.firstOrNull()?.first ?: "en"
                store.setTranslatorOutputLanguage(outputLang.value)
            }
        }
    }

    // Voice recording sub-screen
    if (showVoiceRecording) {
        val recordingText = voiceCloneTexts[outputLang.value] ?: defaultVoiceCloneText
        val context = LocalContext.current
        // Keyed on uploadError, so a toast is shown each time the error changes to a non-null
        // message. A null value shows nothing.
        LaunchedEffect(uploadError) {
            uploadError?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        }
        // onSave ignores taps while an upload is pending. The callback always clears uploading. On
        // error it keeps this sub-screen open so the user can retry. On success it closes the
        // sub-screen and turns voice clone on if it was off.
        VoiceRecordingScreen(
            text = recordingText,
            onDismiss = { showVoiceRecording = false },
            onSave = { wavBytes ->
                // Upload voice sample to server
                if (uploading) return@VoiceRecordingScreen
                uploading = true
                uploadError = null
                store.uploadVoiceProfile(wavBytes) { _, error ->
                    uploading = false
                    // The sub-screen is left open here; only the toast reports the failure.
                    if (error != null) {
                        uploadError = error
                    } else {
                        showVoiceRecording = false
                        // Enable voice clone toggle after successful upload
                        if (!voiceClone.value) {
                            // Like onVoiceCloneChanged, this updates the state and persists it.
                            voiceClone.value = true
                            store.setTranslatorVoiceClone(true)
                        }
                    }
                }
            },
        )
        // Skips the settings sections for this composition. The remembered state above survives,
        // so closing the sub-screen returns to the same settings.
        return
    }

    VaskDetailScreen(
        titleRes = R.string.translator_settings,
        onBack = onBack,
    ) {
        SettingsSection(title = R.string.translator) {
            // The holder itself is passed, not its value, so the toggle can write the enabled flag
            // directly.
            TranslatorToggleRow(store = store, enabled = enabled)
        }
        SettingsSection(title = R.string.translation_provider) {
            // The provider holder is shared. Changing it recomputes providerLangs above, which can
            // trigger the output-language reset.
            TranslatorProviderPicker(
                store = store,
                provider = provider,
                enabled = enabled.value,
            )
        }

        // Voice profile section (only for Alibaba)
        if (provider.value == "alibaba") {
            // Shown only for one provider id. onVoiceCloneChanged updates the local holder and
            // persists the value in the same step.
            VoiceProfileSection(
                store = store,
                enabled = enabled.value,
                outputLang = outputLang.value,
                voiceClone = voiceClone.value,
                onVoiceCloneChanged = { newValue ->
                    voiceClone.value = newValue
                    store.setTranslatorVoiceClone(newValue)
                },
                onRecordVoice = { showVoiceRecording = true },
            )
        }

        SettingsSection(title = R.string.output_language) {
            // Given the same providerLangs list the reset effect checks, so the selected language
            // is always one of the rows shown once that effect has run.
            TranslatorOutputLanguagePicker(
                languages = providerLangs,
                store = store,
                outputLang = outputLang,
                enabled = enabled.value,
            )
        }
    }
}

/**
 * One selectable provider row. A checkmark marks the selected row and a settings icon marks the
 * others. When disabled, clickable(enabled = false) drops taps and both icon and text use the
 * secondary colour.
 */
@Composable
internal fun TranslatorProviderRow(
    name: String,
    id: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (selected) Icons.Filled.Check else Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) VaskColors.accentBlue else VaskColors.secondaryText,
        )
        Spacer(Modifier.size(12.dp))
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = if (enabled) VaskColors.primaryText else VaskColors.secondaryText,
        )
    }
}

/**
 * One selectable language row. It shows a checkmark or language icon, the name (semibold when
 * selected) and the language code. Disabled rows ignore taps and grey out the icon and name; the
 * code is always secondary-coloured.
 */
@Composable
internal fun TranslatorLanguageRow(
    name: String,
    code: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (selected) Icons.Filled.Check else Icons.Filled.Language,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (enabled) VaskColors.accentBlue else VaskColors.secondaryText,
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the name fill the spare width, which pushes the code text to the row's
        // trailing edge.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = if (enabled) VaskColors.primaryText else VaskColors.secondaryText,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            text = code,
            color = VaskColors.secondaryText,
            fontSize = 12.sp,
        )
    }
}

/**
 * Loads the voice profile status once if the store has none cached, then renders the clone
 * controls. Deletion goes through a confirmation dialog. A failed delete leaves a red error line
 * under the section; a successful one resets the local status and turns voice clone off.
 */
@Composable
private fun VoiceProfileSection(
    store: VaskLocalDataStore,
    enabled: Boolean,
    outputLang: String,
    voiceClone: Boolean,
    onVoiceCloneChanged: (Boolean) -> Unit,
    onRecordVoice: () -> Unit,
) {
    // The store's holder is kept, so a status cached from an earlier visit skips the check below.
    val voiceStatus = remember { store.voiceProfileStatus }
    val isChecking = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }

    // Check voice profile status on first composition
    LaunchedEffect(Unit) {
        // The check runs only when no status is known and none is in progress. The callback's
        // second argument is ignored, so the status becomes whatever result is delivered.
        if (voiceStatus.value == null && !isChecking.value) {
            isChecking.value = true
            store.checkVoiceProfile { result, _ ->
                voiceStatus.value = result
                isChecking.value = false
            }
        }
    }

    val status = voiceStatus.value
    // A null status and a status with registered false are both treated as not registered.
    val registered = status?.registered == true

    SettingsSection(title = R.string.clone_my_voice) {
        // confirmDelete only opens the dialog; the delete request itself is sent from the dialog's
        // confirm button.
        VoiceProfileControls(
            registered = registered,
            voiceClone = voiceClone,
            onVoiceCloneChanged = onVoiceCloneChanged,
            onRecordVoice = onRecordVoice,
            enabled = enabled,
            isChecking = isChecking,
            voiceStatus = voiceStatus,
            confirmDelete = { confirmDelete = true },
        )
    }

    // Error display
    deleteError?.let { error ->
        Spacer(Modifier.height(6.dp))
        // Stays visible until a later successful delete sets deleteError back to null.
        Text(
            text = error,
            color = VaskColors.destructiveRed,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
    }

    // Delete confirmation dialog
    if (confirmDelete) {
        // The dialog closes before the delete request is sent. On success the cached status is
        // replaced, the error is cleared, and voice clone is switched off through the same
        // callback that persists it. On failure the store's message is shown, or "Failed to
        // delete" when it gives none.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { deleteDialogTitle() },
            text = { deleteDialogText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        store.deleteVoiceProfile { success, error ->
                            if (success) {
                                // Replaces the cached status directly instead of calling
                                // checkVoiceProfile again.
                                voiceStatus.value = VaskLocalDataStore.VoiceProfileStatus(false, null)
                                deleteError = null
                                onVoiceCloneChanged(false)
                            } else {
                                deleteError = error ?: "Failed to delete"
                            }
                        }
                    },
                ) {
                    deleteButtonLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    cancelButtonLabel()
                }
            },
        )
    }
}

/**
 * Works in three states, chosen by the when at 490: idle (not recording, no bytes), recording, and
 * recorded (bytes kept). A LaunchedEffect counts the elapsed seconds. A background thread copies
 * microphone data into a byte stream, and stopping turns that stream into WAV bytes for playback,
 * discard or save.
 */
@Composable
private fun VoiceRecordingScreen(
    text: String,
    onDismiss: () -> Unit,
    onSave: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    var isRecording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableStateOf(0) }
    var wavBytes by remember { mutableStateOf<ByteArray?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Starts from the current permission check and is updated by the launcher result. A tap made
    // without permission only requests it; recording starts on a later tap.
    var permissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            permissionGranted = granted
        }

    // Audio recording state
    val audioRecord = remember { mutableStateOf<AudioRecord?>(null) }
    // Kept in holders so the reader thread, the recorder and the buffer survive recomposition and
    // the stop button can reach the objects the start button created.
    var recordingBuffer = remember { mutableStateOf<ByteArrayOutputStream?>(null) }
    var recordingThread = remember { mutableStateOf<Thread?>(null) }

    // Restarts whenever isRecording changes and adds one per full second while it is true. Elapsed
    // counts whole ticks, so a 9.9 s take shows 0:09 and leaves Save disabled.
    LaunchedEffect(isRecording) {
        if (isRecording) {
            while (isRecording) {
                delay(1000)
                elapsed++
            }
        }
    }

    // On leaving the screen, clears the recording flag so the reader thread's loop ends, releases
    // the recorder, and releases any playback.
    DisposableEffect(Unit) {
        onDispose {
            isRecording = false
            audioRecord.value?.release()
            audioRecord.value = null
            releasePlayer(mediaPlayer, isPlaying)
        }
    }

    VaskDetailScreen(
        titleRes = R.string.clone_my_voice,
        onBack = onDismiss,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            VaskCard {
                VoiceRecordingPrompt(text = text)
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows elapsed as minutes and zero-padded seconds; see formatElapsed.
                Text(
                    text = formatElapsed(elapsed),
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isRecording) VaskColors.destructiveRed else VaskColors.primaryText,
                )

                // The hint shows only from 1 to 9 seconds; it is hidden at 0 and from 10 on.
                if (elapsed > 0 && elapsed < 10) {
                    Text(
                        text = "Record at least 10 seconds",
                        color = VaskColors.secondaryText,
                        fontSize = 12.sp,
                    )
                }
                // Spinner and label shown while playRecording's player is active; the completion
                // listener or releasePlayer clears this flag.
                if (isPlaying.value) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = VaskColors.accentBlue,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = stringResource(R.string.playing),
                            color = VaskColors.accentBlue,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first matching branch wins: idle shows Record, recording shows Stop, and
                // anything else (bytes present) shows play, discard and save.
                when {
                    !isRecording && wavBytes == null -> {
                        // Record releases any playback first. The buffer size is the larger of the
                        // platform minimum and 4096 bytes, so a minimum of 1280 gives 4096 and
                        // 8192 stays 8192. A negative error value from getMinBufferSize also gives
                        // 4096. The flag is set before the thread starts so its loop runs.
                        Button(
                            onClick = {
                                if (!permissionGranted) {
                                    // Returns right after asking, so no recorder is created in
                                    // this tap.
                                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                                    return@Button
                                }
                                releasePlayer(mediaPlayer, isPlaying)
                                val minBuf = AudioRecord.getMinBufferSize(
                                    16000,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                )
                                val bufferSize = maxOf(minBuf, 4096)
                                @SuppressLint("MissingPermission")
                                val record = AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    16000,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize,
                                )
                                val stream = ByteArrayOutputStream()
                                audioRecord.value = record
                                recordingBuffer.value = stream
                                wavBytes = null
                                elapsed = 0
                                isRecording = true

                                record.startRecording()
                                recordingThread.value = Thread {
                                    // Same size as the recorder's buffer, so each read fills at
                                    // most one recorder buffer.
                                    val buffer = ByteArray(bufferSize)
                                    // Re-checks the flag on each pass; Stop clears it and then
                                    // waits on this thread.
                                    while (isRecording) {
                                        val read = record.read(buffer, 0, buffer.size)
                                        // read returns a byte count, or zero or a negative error
                                        // code; only positive counts are appended.
                                        if (read > 0) {
                                            stream.write(buffer, 0, read)
                                        }
                                    }
                                }.also { it.start() }
                            },
                            modifier = Modifier.size(72.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(containerColor = VaskColors.destructiveRed),
                        ) {
                            recordButtonLabel()
                        }
                    }
                    // Stop clears the flag first so the reader loop ends, waits up to 2000 ms for
                    // the thread, then stops and releases the recorder before copying the buffer.
                    // Example: 10 s at 16000 Hz with 2 bytes per sample is 320000 PCM bytes, which
                    // becomes 320044 WAV bytes.
                    isRecording -> {
                        Button(
                            onClick = {
                                isRecording = false
                                recordingThread.value?.join(2000)
                                audioRecord.value?.stop()
                                audioRecord.value?.release()
                                audioRecord.value = null
                                val pcm = recordingBuffer.value?.toByteArray()
                                if (pcm != null) {
                                    // Setting wavBytes moves the when at 490 to the recorded
                                    // branch.
                                    wavBytes = buildWavBytes(pcm, sampleRate = 16000)
                                }
                            },
                            modifier = Modifier.size(72.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(containerColor = VaskColors.destructiveRed),
                        ) {
                            stopButtonLabel()
                        }
                    }
                    else -> {
                        // Toggles playback: when playing it stops and releases the player,
                        // otherwise it plays the recorded WAV bytes.
                        IconButton(
                            onClick = {
                                if (isPlaying.value) {
                                    releasePlayer(mediaPlayer, isPlaying)
                                } else {
                                    val recordedBytes = wavBytes
                                    if (recordedBytes != null) {
                                        playRecording(context, mediaPlayer, isPlaying, recordedBytes)
                                    }
                                }
                            },
                            modifier =
                                Modifier
                                    .size(48.dp)
                                    .background(VaskColors.cardBackground, CircleShape),
                        ) {
                            PlaybackIcon(playing = isPlaying.value)
                        }
                        Spacer(Modifier.width(12.dp))
                        // Discard clears the bytes and the counter, which returns the screen to
                        // the idle Record button.
                        Button(
                            onClick = {
                                releasePlayer(mediaPlayer, isPlaying)
                                wavBytes = null
                                elapsed = 0
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = VaskColors.elevatedBackground),
                        ) {
                            discardButtonLabel()
                        }
                        Spacer(Modifier.width(12.dp))
                        // Enabled only at 10 or more counted seconds. The bytes are handed to the
                        // caller, which decides whether the screen closes.
                        Button(
                            onClick = {
                                val recordedBytes = wavBytes
                                if (recordedBytes != null) {
                                    onSave(recordedBytes)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = VaskColors.accentBlue),
                            enabled = elapsed >= 10,
                        ) {
                            saveButtonLabel()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stops the player if it is playing, then releases it. With no player it releases nothing but
 * still clears both holders, so it can be called before any new recording or playback.
 */
private fun releasePlayer(mediaPlayer: MutableState<MediaPlayer?>, isPlaying: MutableState<Boolean>) {
    mediaPlayer.value?.let { player ->
        if (player.isPlaying) {
            player.stop()
        }
        player.release()
    }
    mediaPlayer.value = null
    isPlaying.value = false
}

/**
 * Writes the WAV bytes to a temp file in the cache directory, because setDataSource is given a
 * file path. The player is prepared synchronously and started. The completion listener releases
 * it, clears both holders and deletes the file.
 */
private fun playRecording(
    context: android.content.Context,
    mediaPlayer: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    bs: ByteArray,
) {
    releasePlayer(mediaPlayer, isPlaying)
    // createTempFile adds a unique part to the name, so each playback writes its own file.
    val tmpFile = File.createTempFile("voice_sample", ".wav", context.cacheDir)
    tmpFile.writeBytes(bs)
    val player = MediaPlayer()
    player.setDataSource(tmpFile.absolutePath)
    player.prepare()
    // Set before start so the end of playback is always handled.
    player.setOnCompletionListener {
        isPlaying.value = false
        it.release()
        mediaPlayer.value = null
        tmpFile.delete()
    }
    player.start()
    mediaPlayer.value = player
    isPlaying.value = true
}

// Prepends a 44-byte little-endian WAV header for 16-bit mono PCM
private fun buildWavBytes(pcmData: ByteArray, sampleRate: Int): ByteArray {
    // For 16000 Hz mono 16-bit, bytesPerSec = 16000 × 1 × 16 / 8 = 32000 and blockAlign = 1 × 16 /
    // 8 = 2 bytes per sample frame.
    val bitsPerSample = 16
    val channels = 1
    val bytesPerSec = (sampleRate * channels * bitsPerSample / 8).toLong()
    val blockAlign = (channels * bitsPerSample / 8).toShort()
    val dataSize = pcmData.size

    // Every field is written in order into a fixed 44-byte array: the RIFF chunk, then the fmt
    // chunk, then the data chunk header, matching the standard PCM WAV layout.
    val header = ByteArray(44)
    val buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    buf.put('R'.code.toByte()); buf.put('I'.code.toByte()); buf.put('F'.code.toByte()); buf.put('F'.code.toByte())
    // The RIFF size counts the bytes after this field: the 36 remaining header bytes plus the PCM
    // data. 320000 data bytes give 320036.
    buf.putInt(36 + dataSize)
    buf.put('W'.code.toByte()); buf.put('A'.code.toByte()); buf.put('V'.code.toByte()); buf.put('E'.code.toByte())
    buf.put('f'.code.toByte()); buf.put('m'.code.toByte()); buf.put('t'.code.toByte()); buf.put(' '.code.toByte())
    // 16 is the length of the PCM fmt chunk body that follows.
    buf.putInt(16)
    // Format code 1 means uncompressed PCM.
    buf.putShort(1)
    buf.putShort(channels.toShort())
    buf.putInt(sampleRate)
    buf.putInt(bytesPerSec.toInt())
    buf.putShort(blockAlign)
    buf.putShort(bitsPerSample.toShort())
    buf.put('d'.code.toByte()); buf.put('a'.code.toByte()); buf.put('t'.code.toByte()); buf.put('a'.code.toByte())
    // The data chunk size is the raw PCM length, without any header bytes.
    buf.putInt(dataSize)

    // The result is a new array of 44 + pcmData.size bytes with the header first.
    return header + pcmData
}

/**
 * Splits whole seconds into minutes and zero-padded seconds, for example 75 gives "1:15" and 9
 * gives "0:09".
 */
private fun formatElapsed(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%d:%02d".format(m, s)
}
