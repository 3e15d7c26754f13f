/*
 * Shows the current session's VPN keys as cards, fetching them through the store's repository on a
 * plain background thread. Compose state holders are shared with the helper closures for the top
 * card, the new-code card and each key card, and the reloading lambda is passed to them too.
 * metaLine builds each key's one-line summary.
 */
package com.lorranex.android.settings

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVpnKey
import com.lorranex.android.ui.VaskCard
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen

internal val vpnGreen = Color(0xFF10B981)
internal val vpnRed = Color(0xFFEF4444)

/** VPN keys section: lists the session's VPN keys. */
@Composable
fun VpnKeysScreen(store: VaskLocalDataStore, onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept as MutableState objects, not delegates, so the closures can read and write the same
    // holders.
    val name = remember { mutableStateOf("") }
    var keys by remember { mutableStateOf(listOf<VaskVpnKey>()) }
    var loading by remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val newCode = remember { mutableStateOf<String?>(null) }

    // Fetches the key list on a background thread.
    val load = remember(store) {
        {
            Thread {
                loading = true
                error.value = null
                // Without a session token the thread ends before fetching.
                val sessionToken = store.currentSessionToken() ?: return@Thread
                runCatching { store.vpnKeysRepository.list(sessionToken) }
                    .onSuccess { keys = it }
                    .onFailure { error.value = "VPN keys: ${it.javaClass.simpleName} — ${it.message ?: "unknown"}" }
                loading = false
            }.start()
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    VaskDetailScreen(titleRes = R.string.vpn_keys, onBack = onBack) {
        VaskCard({ VaskVpnKeysScreenVpnKeysScreenClosure2x1(store, load, name, busy, error, newCode)(this) })

        // This card appears only while newCode is non-null.
        newCode.value?.let { code ->
            VaskCard({ VaskVpnKeysScreenVpnKeysScreenClosure2x2x1(code, context)(this) })
        }

        error.value?.let { Text(it, color = VaskColors.destructiveRed, fontSize = 13.sp) }
        if (loading) CircularProgressIndicator()

        keys.forEach { key ->
            VaskCard({ VaskVpnKeysScreenVpnKeysScreenClosure2x4x1(key, store, load)(this) })
        }
    }
}

internal fun metaLine(key: VaskVpnKey): String {
    // listOfNotNull drops a null daysLeft or lastSeen, while name and regions fall back to a dash.
    // For example, no name, no regions, 2 of 5 devices, 3 days left and no lastSeen give "— · — ·
    // devices 2/5 · 3 d left".
    val parts = listOfNotNull(
        key.name ?: "—",
        key.regions.joinToString(", ").ifEmpty { "—" },
        "devices ${key.devices.size}/${key.maxDevices}",
        key.daysLeft?.let { "$it d left" },
        key.lastSeen?.let { "seen $it" },
    )
    return parts.joinToString(" · ")
}
