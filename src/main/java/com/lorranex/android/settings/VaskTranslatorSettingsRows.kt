/*
 * Holds the row-level pieces of the translator settings page. Each switch and picker writes a
 * choice to the caller's MutableState first, so the screen updates, and then to
 * VaskLocalDataStore, so the choice is kept at once. VoiceProfileControls only shows state and
 * forwards taps through its callbacks. The small composables at the end each emit a single Text or
 * Icon.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

/** The translator on/off switch; the choice is kept in the store at once. */
@Composable
internal fun TranslatorToggleRow(store: VaskLocalDataStore, enabled: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.translator), color = VaskColors.primaryText, modifier = Modifier.weight(1f))
        // The local state changes first so the switch moves at once, then the store keeps the
        // choice.
        Switch(
            checked = enabled.value,
            onCheckedChange = { on ->
                enabled.value = on
                store.setTranslatorEnabled(on)
            },
        )
    }
}

/**
 * One row per available provider ("openai" shows as Standard, any other as Advanced); before the
 * server's list arrives both known providers are offered.
 */
@Composable
internal fun TranslatorProviderPicker(store: VaskLocalDataStore, provider: MutableState<String>, enabled: Boolean) {
    // Only providers marked available are offered. An empty result, whether the list has not
    // loaded or every provider is unavailable, falls back to alibaba and openai in that order.
    val ids = store.availableTranslatorProviders.value.filter { it.available }.map { it.id }
        .ifEmpty { listOf("alibaba", "openai") }
    ids.forEachIndexed { index, id ->
        TranslatorProviderRow(
            name = stringResource(if (id == "openai") R.string.standalone_provider_standard else R.string.standalone_provider_advanced),
            id = id,
            selected = provider.value == id,
            enabled = enabled,
            onClick = {
                provider.value = id
                store.setTranslatorProviderPref(id)
            },
        )
        // Dividers go between rows only, never after the last.
        if (index < ids.lastIndex) HorizontalDivider(color = VaskColors.separator)
    }
}

/** One row per language the provider offers; choosing one keeps it in the store. */
@Composable
internal fun TranslatorOutputLanguagePicker(
    languages: List<Pair<String, String>>,
    store: VaskLocalDataStore,
    outputLang: MutableState<String>,
    enabled: Boolean,
) {
    // Each pair is a code and a display name. A row is selected when its code equals outputLang,
    // and a tap stores the code, not the name.
    languages.forEachIndexed { index, (code, name) ->
        TranslatorLanguageRow(
            name = name,
            code = code,
            selected = outputLang.value == code,
            enabled = enabled,
            onClick = {
                outputLang.value = code
                store.setTranslatorOutputLanguage(code)
            },
        )
        if (index < languages.lastIndex) HorizontalDivider(color = VaskColors.separator)
    }
}

/**
 * The voice profile section: its registration status, and when registered the voice clone switch
 * and a delete row; a row to record a (new) voice sample is always offered.
 */
@Composable
internal fun VoiceProfileControls(
    registered: Boolean,
    voiceClone: Boolean,
    onVoiceCloneChanged: (Boolean) -> Unit,
    onRecordVoice: () -> Unit,
    enabled: Boolean,
    isChecking: MutableState<Boolean>,
    voiceStatus: MutableState<VaskLocalDataStore.VoiceProfileStatus?>,
    confirmDelete: () -> Unit,
) {
    // While the status is being checked, a spinner replaces the status row; the divider and the
    // rows below still show.
    if (isChecking.value) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), color = VaskColors.accentBlue, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.loading), color = VaskColors.secondaryText, fontSize = 13.sp)
        }
    } else {
        val status = stringResource(if (registered) R.string.registered else R.string.not_registered)
        // When the status has a createdAt, its first ten characters are appended after a dot.
        // Otherwise only the registered or not-registered text is shown.
        BackendInfoRow(R.string.clone_my_voice, voiceStatus.value?.createdAt?.let { "$status · ${it.take(10)}" } ?: status)
    }
    HorizontalDivider(color = VaskColors.separator)
    // The clone switch and the delete row exist only for a registered profile. The switch also
    // follows enabled, while the delete and record rows take no enabled flag.
    if (registered) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.clone_my_voice), color = VaskColors.primaryText, modifier = Modifier.weight(1f))
            Switch(checked = voiceClone, onCheckedChange = onVoiceCloneChanged, enabled = enabled)
        }
        HorizontalDivider(color = VaskColors.separator)
        SettingsRow(Icons.Filled.Delete, R.string.delete_voice_profile, onClick = confirmDelete)
        HorizontalDivider(color = VaskColors.separator)
    }
    // Recording is offered whether or not a profile is registered.
    SettingsRow(Icons.Filled.Mic, R.string.record_voice_sample, onClick = onRecordVoice)
}

/**
 * Title of the voice profile delete confirmation.
 */
@Composable
internal fun deleteDialogTitle() {
    Text(stringResource(R.string.delete_voice_profile))
}

@Composable
internal fun deleteDialogText() {
    Text(stringResource(R.string.delete_voice_profile_body))
}

@Composable
internal fun deleteButtonLabel() {
    // The delete label is tinted red to mark the action as destructive.
    Text(stringResource(R.string.delete), color = VaskColors.destructiveRed)
}

@Composable
internal fun cancelButtonLabel() {
    Text(stringResource(R.string.cancel))
}

/** The passage to read aloud while recording the voice sample. */
@Composable
internal fun VoiceRecordingPrompt(text: String) {
    Text(text, color = VaskColors.primaryText, fontSize = 16.sp, lineHeight = 24.sp)
}

@Composable
internal fun recordButtonLabel() {
    // Only the record icon carries a content description; the stop icon has none.
    Icon(Icons.Filled.Mic, contentDescription = stringResource(R.string.recording_audio), tint = Color.White)
}

@Composable
internal fun stopButtonLabel() {
    Icon(Icons.Filled.Stop, contentDescription = null, tint = Color.White)
}

/** Play while stopped, stop while the recorded sample plays. */
@Composable
internal fun PlaybackIcon(playing: Boolean) {
    Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, contentDescription = null, tint = VaskColors.accentBlue)
}

@Composable
internal fun discardButtonLabel() {
    Text(stringResource(R.string.discard), color = VaskColors.primaryText)
}

@Composable
internal fun saveButtonLabel() {
    Text(stringResource(R.string.save))
}
