/*
 * Builds the body of a speaker picker dialog: a row for this phone, one row per discovered Sonos
 * speaker, a scan status row, any error text and, while a speaker is selected, play/pause and
 * volume controls. The selection lives in the shared SonosCastState.activeIp, and each check mark
 * and the transport row are derived from it. Every other value arrives as caller-owned
 * MutableState, so the dialog writes into it directly. Speaker taps go to cast, the scan button to
 * rescan, and playback and volume changes run on Dispatchers.IO coroutines in the caller's scope.
 */
package com.lorranex.android.media

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.ui.VaskColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ── Sonos device picker ────────────────────────────────────────────────────

@Composable
internal fun SonosDevicesDialogContent(
    speakers: MutableState<List<SonosSpeaker>>,
    path: String,
    scope: CoroutineScope,
    baseUrl: String,
    token: String,
    onCastStarted: () -> Unit,
    error: MutableState<String?>,
    activeVolume: MutableState<Float>,
    playingOnSpeaker: MutableState<Boolean>,
    dialogContext: Context,
    scanning: MutableState<Boolean>,
) {
    Column {
        // Local device row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Choosing the phone only clears the shared selection fields. With activeIp
                    // null, the phone row shows the check and the transport row below is hidden.
                    SonosCastState.activeIp = null
                    SonosCastState.activeName = null
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PhoneAndroid, contentDescription = null,
                modifier = Modifier.size(22.dp), tint = VaskColors.primaryText)
            Spacer(Modifier.width(12.dp))
            Text("This phone", color = VaskColors.primaryText, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            if (SonosCastState.activeIp == null) {
                Icon(Icons.Filled.Check, contentDescription = null,
                    modifier = Modifier.size(20.dp), tint = VaskColors.accentBlue)
            }
        }
        // A speaker is marked active by IP match alone, so two entries sharing an IP would both
        // show the check.
        speakers.value.forEach { speaker ->
            val active = SonosCastState.activeIp == speaker.ip
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Selection is handed off entirely to cast along with the shared state;
                        // this row does not set activeIp itself.
                        cast(path, scope, error, baseUrl, token, onCastStarted, activeVolume, playingOnSpeaker, speaker)
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Speaker, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = VaskColors.primaryText)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(speaker.name, color = VaskColors.primaryText, fontSize = 15.sp)
                    Text(speaker.model, color = VaskColors.secondaryText, fontSize = 12.sp)
                }
                Spacer(Modifier.weight(1f))
                if (active) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(20.dp), tint = VaskColors.accentBlue)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While a scan runs, the button is replaced by the spinner, so this row cannot start a
            // second rescan.
            if (scanning.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Scanning for Sonos speakers…", color = VaskColors.secondaryText, fontSize = 13.sp)
            } else {
                // rescan receives the speakers and scanning states so it can refill the list and
                // end the spinner.
                TextButton(onClick = { rescan(scope, scanning, error, dialogContext, speakers) }) {
                    Text("Scan again")
                }
            }
        }
        // Error text appears only while error holds a non-null message.
        error.value?.let { Text(it, color = VaskColors.destructiveRed, fontSize = 12.sp) }
        // Transport for the active Sonos: play/pause + volume.
        if (SonosCastState.activeIp != null) {
            // The speaker is resolved again from the current list on each tap, because activeIp
            // may no longer match any listed speaker.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // If no listed speaker matches activeIp, the tap does nothing. Otherwise the flag
                // flips before the IO call, so the icon changes at once and toggleSpeakerPlayback
                // gets the already-flipped state.
                IconButton(onClick = {
                    val speaker = speakers.value.firstOrNull { it.ip == SonosCastState.activeIp }
                        ?: return@IconButton
                    playingOnSpeaker.value = !playingOnSpeaker.value
                    scope.launch(Dispatchers.IO) { toggleSpeakerPlayback(speaker, playingOnSpeaker) }
                }) {
                    Icon(
                        if (playingOnSpeaker.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playingOnSpeaker.value) "Pause" else "Play",
                        tint = VaskColors.primaryText,
                    )
                }
                // Dragging updates only the local volume state. syncSpeakerVolume runs once per
                // gesture, in onValueChangeFinished, and is skipped when the active speaker is
                // missing from the list.
                Slider(
                    value = activeVolume.value,
                    onValueChange = { activeVolume.value = it },
                    valueRange = 0f..100f,
                    onValueChangeFinished = {
                        val speaker = speakers.value.firstOrNull { it.ip == SonosCastState.activeIp }
                        if (speaker != null) {
                            scope.launch(Dispatchers.IO) { syncSpeakerVolume(speaker, activeVolume) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // toInt truncates, so a volume of 42.7 shows as "42%". The fixed 38dp width keeps
                // the slider from resizing as the label changes from "5%" to "100%".
                Text(
                    "${activeVolume.value.toInt()}%",
                    color = VaskColors.secondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(38.dp),
                )
            }
        }
    }
}
