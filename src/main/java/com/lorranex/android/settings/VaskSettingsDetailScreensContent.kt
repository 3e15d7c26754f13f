/*
 * Collects content pieces for several settings detail screens. It holds composable card bodies for
 * the placeholder, About, Help and Live logs pages, plus the TURN region picker and two plain
 * functions that copy store data into screen state holders. The composables read only resources,
 * the store and the holders passed in. refreshLocal and runDiagnosticsAction are called from
 * handlers and change the screen only by writing into the MutableState objects their caller owns.
 */
package com.lorranex.android.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.diagnosticsPreviewPayload
import com.lorranex.android.data.submitDiagnosticsReport
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDiagnosticsCategory
import java.util.Locale

/** Card body of a placeholder settings page: its icon, title and explanatory text. */
@Composable
internal fun ColumnScope.simpleSettingsCardContent(titleRes: Int, bodyRes: Int, iconPainter: Painter) {
    // A null contentDescription marks the icon as decorative, since the title next to it names the
    // page.
    Icon(iconPainter, contentDescription = null, tint = VaskColors.accentBlue, modifier = Modifier.size(32.dp))
    Text(stringResource(titleRes), color = VaskColors.primaryText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(stringResource(bodyRes), color = VaskColors.secondaryText, fontSize = 14.sp, lineHeight = 21.sp)
}

/** The About card: the app's mark, name, tagline and version. */
@Composable
internal fun ColumnScope.aboutVaskIdentityContent() {
    VaskAvatar("Vask", size = 64.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
    Text("Vask", color = VaskColors.primaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))
    Text(stringResource(R.string.private_access), color = VaskColors.secondaryText, modifier = Modifier.align(Alignment.CenterHorizontally))
    Text("Version 0.2.14 (build 84)", color = VaskColors.secondaryText, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
}

/**
 * These two composables each show one string resource, as the title and the body of the reset
 * confirmation dialog.
 */
@Composable
internal fun aboutResetDialogTitle() {
    Text(stringResource(R.string.reset_local_setup))
}

@Composable
internal fun aboutResetDialogText() {
    Text(stringResource(R.string.reset_local_setup_body))
}

/** The Help card: what the form below sends. */
@Composable
internal fun ColumnScope.helpIntroContent() {
    Text(stringResource(R.string.support), color = VaskColors.primaryText, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.help_intro), color = VaskColors.secondaryText, fontSize = 13.sp)
}

/** Label of the Live logs clear button, in the size of the pause label beside it. */
@Composable
internal fun RowScope.liveLogsClearLabel() {
    Text(stringResource(R.string.clear), fontSize = 13.sp)
}

/**
 * The TURN region choice: automatic (an empty value) or one of the relay regions. The choice is
 * read once from the store and held here, so the check follows the tap at once.
 */
@Composable
internal fun ColumnScope.routingRegionContent(store: VaskLocalDataStore) {
    // Rows appear in this order; the first entry is the automatic choice.
    val regions = listOf("", "eu", "ru", "us")
    // remember reads the store only on first composition, so a change made to the store elsewhere
    // while this is shown does not move the check.
    val selected = remember { mutableStateOf(store.autoTurnDebugForcedRegion) }
    regions.forEachIndexed { index, region ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The setting is saved on the tap itself; the held copy only drives the check
                    // marks.
                    store.autoTurnDebugForcedRegion = region
                    selected.value = region
                }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val isSelected = selected.value == region
            Icon(
                if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (isSelected) VaskColors.accentBlue else VaskColors.secondaryText,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.size(16.dp))
            Text(
                if (region.isEmpty()) stringResource(R.string.auto) else region.uppercase(Locale.ROOT),
                color = VaskColors.primaryText,
            )
        }
        // Dividers go between rows only, so four regions get three dividers.
        if (index < regions.lastIndex) HorizontalDivider(color = VaskColors.separator)
    }
}

/** Re-reads the local device key state from the store into the Security screen's holders. */
internal fun refreshLocal(
    store: VaskLocalDataStore,
    privateKeyExists: MutableState<Boolean>,
    fingerprint: MutableState<String>,
) {
    // A missing fingerprint is stored as an empty string, so this holder never holds null.
    privateKeyExists.value = store.devicePrivateKeyExists()
    fingerprint.value = store.devicePublicKeyFingerprint() ?: ""
}

/**
 * One diagnostics test run for [category]: shows the payload that is sent, submits the report
 * and records the outcome; a tap while a run is in progress does nothing.
 */
internal fun runDiagnosticsAction(
    store: VaskLocalDataStore,
    category: VaskDiagnosticsCategory,
    testingStateState: MutableState<String?>,
    isTestingState: MutableState<Boolean>,
    lastErrorResState: MutableState<Int>,
    exportPayloadState: MutableState<String?>,
    context: Context,
) {
    // Taps are ignored until the submit callback sets isTestingState back to false.
    if (isTestingState.value) return
    isTestingState.value = true
    // During the run, this holder shows the category's wire value; the callback then replaces it
    // with the sent message, or with null.
    testingStateState.value = category.wireValue
    // Resetting the error first keeps an earlier failure from showing during this run.
    lastErrorResState.value = R.string.none
    // toString(2) pretty-prints the JSON with a two-space indent for display.
    exportPayloadState.value = store.diagnosticsPreviewPayload(category).toString(2)
    store.submitDiagnosticsReport(category, "") { reference, errorRes ->
        isTestingState.value = false
        // Example: reference "abc" yields the report-sent text followed by ": abc"; a null
        // reference clears the line.
        testingStateState.value = reference?.let { context.getString(R.string.diagnostics_report_sent) + ": " + it }
        // No error resource means success, which is shown as the none string.
        lastErrorResState.value = errorRes ?: R.string.none
    }
}
