/*
 * Builds Compose settings screens for sending an optional diagnostics report, for choosing and
 * checking the backend environment, and for viewing and clearing the local cache. It also provides
 * lookup helpers for translator languages. Each screen creates its own state holders and passes
 * them to the section builder functions. Those functions are invoked with the section's receiver,
 * so their content renders inside each SettingsSection or VaskCard. The storage screen loads a
 * summary once, asks for confirmation before clearing, and reloads the summary after clearing on a
 * background thread.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalStorageSummary
import com.lorranex.android.data.clearLocalMediaCache
import com.lorranex.android.data.localStorageSummary
import com.lorranex.android.ui.SettingsSection
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import com.lorranex.android.ui.VaskDiagnosticsCategory
import java.util.Locale

@Composable
fun DiagnosticsScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The note uses rememberSaveable, so typed text survives recreation such as rotation. The
    // sending flag, result text and error resource use plain remember, so they reset to false,
    // null and null.
    val note = rememberSaveable { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val resultText = remember { mutableStateOf<String?>(null) }
    val errorRes = remember { mutableStateOf<Int?>(null) }

    VaskDetailScreen(titleRes = R.string.diagnostics, onBack = onBack) {
        VaskCard {
            Text(stringResource(R.string.optional_diagnostics_report), color = VaskColors.primaryText, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.diagnostics_subtitle),
                color = VaskColors.secondaryText,
                fontSize = 13.sp
            )
        }
        // Only this section receives the store, the context and the sending, result and error
        // holders. The result and error cards below read those same holders.
        SettingsSection(
            title = R.string.report_type,
            { VaskDiagnosticsScreensDiagnosticsScreenClosure1x1(store, note, context, isSending, resultText, errorRes)(this) }
        )
        SettingsSection(title = R.string.note, { VaskDiagnosticsScreensDiagnosticsScreenClosure1x2(note)(this) })
        // The result card is composed only while resultText is non-null. The error card below
        // follows the same rule for errorRes, and the two checks are independent, so both cards
        // can appear together.
        resultText.value?.let { text ->
            VaskCard({ VaskDiagnosticsScreensDiagnosticsScreenClosure1x3x1(text)(this) })
        }
        errorRes.value?.let { resId ->
            VaskCard({ VaskDiagnosticsScreensDiagnosticsScreenClosure1x4x1(resId)(this) })
        }
    }
}

/**
 * The when has no else branch, so adding a category fails to compile until a matching icon branch
 * is added here.
 */
fun VaskDiagnosticsCategory.icon(): ImageVector =
    when (this) {
        VaskDiagnosticsCategory.Message -> Icons.Filled.Message
        VaskDiagnosticsCategory.Call -> Icons.Filled.Call
        VaskDiagnosticsCategory.Attachment -> Icons.Filled.Upload
        VaskDiagnosticsCategory.General -> Icons.Filled.Warning
    }

@Composable
fun BackendEnvironmentScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit
) {
    // The screen reads mode.value during composition, and the custom backend section below appears
    // only while that value is Custom.
    val mode = store.backendEnvironmentMode
    val customApiBaseUrl = store.customBackendApiBaseUrl
    // Health status starts as not_checked and the last error as none. These holders use remember,
    // so they return to those values whenever the screen re-enters composition.
    val healthStatusRes = remember { mutableStateOf(R.string.not_checked) }
    val lastErrorRes = remember { mutableStateOf(R.string.none) }
    val isChecking = remember { mutableStateOf(false) }

    VaskDetailScreen(titleRes = R.string.backend_environment, onBack = onBack) {
        // The overview and selection sections both get the store and the same mode holder, so they
        // work from one shared mode value.
        SettingsSection(title = R.string.backend_environment, { VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x1(store, mode)(this) })
        SettingsSection(title = R.string.environment_selection, { VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x2(store, mode)(this) })
        if (mode.value == VaskBackendEnvironmentMode.Custom) {
            SettingsSection(
                title = R.string.custom_backend,
                { VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x3(store, customApiBaseUrl)(this) }
            )
        }
        // Only the health section receives the status, error and checking holders.
        SettingsSection(
            title = R.string.backend_health,
            { VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x4(store, healthStatusRes, lastErrorRes, isChecking)(this) }
        )
    }
}

@Composable
fun BackendInfoRow(labelRes: Int, value: String) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(stringResource(labelRes), color = VaskColors.secondaryText, fontSize = 13.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Resolves the string resource and delegates to the String overload, so both overloads render
 * identically.
 */
@Composable
fun BackendInfoRow(labelRes: Int, valueRes: Int) {
    BackendInfoRow(labelRes, stringResource(valueRes))
}

@Composable
fun BackendModeRow(
    target: VaskBackendEnvironmentMode,
    selected: VaskBackendEnvironmentMode,
    labelRes: Int,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selected row shows a check icon and every other row shows a settings icon.
        // contentDescription is null, so accessibility services skip the icon and read only the
        // label.
        Icon(
            if (target == selected) Icons.Filled.Check else Icons.Filled.Settings,
            contentDescription = null,
            tint = VaskColors.accentBlue,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the label all remaining row width after the 22dp icon and the 12dp
        // spacer.
        Text(stringResource(labelRes), color = VaskColors.primaryText, modifier = Modifier.weight(1f))
    }
}

/**
 * Maps each environment mode to its label resource. Like icon(), it must gain a branch whenever a
 * mode is added.
 */
fun VaskBackendEnvironmentMode.labelRes(): Int =
    when (this) {
        VaskBackendEnvironmentMode.Production -> R.string.production
        VaskBackendEnvironmentMode.Local -> R.string.local
        VaskBackendEnvironmentMode.Custom -> R.string.custom
    }

@Composable
fun StorageScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit
) {
    // The summary starts as VaskLocalStorageSummary.empty until the effect below replaces it.
    // Until then, the clear label is drawn in whatever colour that empty summary's totalBytes
    // selects.
    val summary = remember { mutableStateOf(VaskLocalStorageSummary.empty) }
    var isClearing by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        summary.value = store.localStorageSummary()
    }

    VaskDetailScreen(titleRes = R.string.storage, onBack = onBack) {
        SettingsSection(title = R.string.cache_policy) {
            Text(
                stringResource(R.string.cache_policy_description),
                color = VaskColors.secondaryText
            )
        }
        SettingsSection(title = R.string.data, { VaskDiagnosticsScreensStorageScreenClosure2x1(summary)(this) })
        // Clicks are disabled while isClearing is true, so a second confirmation cannot open
        // during a running clear. A tap only opens the dialog and clears nothing by itself.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(VaskColors.elevatedBackground)
                .clickable(enabled = !isClearing) { showConfirm = true }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isClearing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = VaskColors.destructiveRed, strokeWidth = 2.dp)
                } else {
                    Text(
                        stringResource(R.string.clear_local_cache),
                        color = if (summary.value.totalBytes > 0L) VaskColors.destructiveRed else VaskColors.secondaryText,
                        fontWeight = FontWeight.Bold
                    )
                    Text(summary.value.totalDisplay, color = VaskColors.secondaryText, fontSize = 12.sp)
                }
            }
        }
    }

    // The dialog is composed outside VaskDetailScreen and appears whenever showConfirm is true.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Clear local cache?") },
            text = { Text("Messages stored on this device will be removed. Backend data and remote media will stay available.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    isClearing = true
                    Thread {
                        // Inside the thread, the cache is cleared and the summary is reloaded
                        // before isClearing is reset. This way the button comes back already
                        // showing the new totals.
                        store.clearLocalMediaCache()
                        summary.value = store.localStorageSummary()
                        isClearing = false
                    }.start()
                }) { Text("Clear") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Returns the 10 base pairs for any provider except "alibaba". That exact, case-sensitive match
 * appends 8 more pairs, for 18 in total. An empty or unknown provider gets the base 10.
 */
fun translatorProviderLanguages(provider: String): List<Pair<String, String>> {
    val base = listOf(
        "en" to "English",
        "ru" to "Russian",
        "es" to "Spanish",
        "fr" to "French",
        "de" to "German",
        "pt" to "Portuguese",
        "zh" to "Chinese",
        "ja" to "Japanese",
        "ko" to "Korean",
        "ar" to "Arabic"
    )
    return if (provider == "alibaba") {
        base + listOf(
            "it" to "Italian",
            "th" to "Thai",
            "vi" to "Vietnamese",
            "id" to "Indonesian",
            "ms" to "Malay",
            "tr" to "Turkish",
            "hi" to "Hindi",
            "bn" to "Bengali"
        )
    } else {
        base
    }
}

/**
 * Searches the openai list (10 pairs) followed by the alibaba list (18 pairs) and takes the first
 * match. Base codes appear twice, but both copies carry the same name. An unknown code such as
 * "sv" becomes "SV"; Locale.ROOT keeps the casing independent of the device locale.
 */
fun translatorLanguageDisplayName(code: String): String =
    (fallbackTranslatorLanguages("openai") +
        fallbackTranslatorLanguages("alibaba"))
        .firstOrNull { it.first == code }
        ?.second
        ?: code.uppercase(Locale.ROOT)

/**
 * Returns the same pairs, in the same order, as translatorProviderLanguages for each provider.
 * translatorLanguageDisplayName builds its lookup from these lists.
 */
fun fallbackTranslatorLanguages(provider: String): List<Pair<String, String>> {
    val languages = listOf(
        "en" to "English",
        "ru" to "Russian",
        "es" to "Spanish",
        "fr" to "French",
        "de" to "German",
        "pt" to "Portuguese",
        "zh" to "Chinese",
        "ja" to "Japanese",
        "ko" to "Korean",
        "ar" to "Arabic"
    )
    return if (provider == "alibaba") {
        languages + listOf(
            "it" to "Italian",
            "th" to "Thai",
            "vi" to "Vietnamese",
            "id" to "Indonesian",
            "ms" to "Malay",
            "tr" to "Turkish",
            "hi" to "Hindi",
            "bn" to "Bengali"
        )
    } else {
        languages
    }
}
