/*
 * Renders the three key action rows of the security section: register the public key, check its
 * registration, and ask to regenerate the key. The register and check actions share one flow. They
 * skip the call when isWorking is already true and set it true before calling the store. The
 * store's callback then clears it, writes the status and error resource ids, and calls
 * refreshLocal with the key and fingerprint states.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

internal class VaskSettingsScreensSecurityScreenClosure1x2(
    private val store: VaskLocalDataStore,
    private val isWorking: MutableState<Boolean>,
    private val backendStatusRes: MutableState<Int>,
    private val lastErrorRes: MutableState<Int>,
    private val privateKeyExists: MutableState<Boolean>,
    private val fingerprint: MutableState<String>,
    private val confirmRegenerate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // remember keyed on store keeps a single click lambda across recompositions, and builds a
        // new one only when the store instance changes.
        val registerAction = remember(store) {
            {
                // Ignored while another key operation is still running
                if (!isWorking.value) {
                    // Set before the store call, so a second tap arriving before the callback
                    // finds isWorking true and does nothing.
                    isWorking.value = true
                    store.registerCurrentDevicePublicKey { registered, errorRes ->
                        isWorking.value = false
                        // A false result maps to unknown here, unlike the check action below,
                        // which maps false to not_registered.
                        backendStatusRes.value = if (registered) R.string.registered else R.string.unknown
                        // A null error becomes R.string.none, so an earlier error does not stay on
                        // screen after a call without one.
                        lastErrorRes.value = errorRes ?: R.string.none
                        refreshLocal(store, privateKeyExists, fingerprint)
                    }
                }
            }
        }
        SettingsRow(Icons.Filled.Check, R.string.register_public_key, onClick = registerAction)
        HorizontalDivider(color = VaskColors.separator)

        val checkAction = remember(store) {
            {
                if (!isWorking.value) {
                    isWorking.value = true
                    store.checkCurrentDevicePublicKeyRegistration { registered, errorRes ->
                        isWorking.value = false
                        // A null result means the registration state could not be determined
                        backendStatusRes.value = when (registered) {
                            true -> R.string.registered
                            false -> R.string.not_registered
                            null -> R.string.unknown
                        }
                        lastErrorRes.value = errorRes ?: R.string.none
                        refreshLocal(store, privateKeyExists, fingerprint)
                    }
                }
            }
        }
        SettingsRow(Icons.Filled.Search, R.string.check_key_registration, onClick = checkAction)
        HorizontalDivider(color = VaskColors.separator)

        // Only raises the confirmation flag. The actual regeneration happens in
        // VaskSettingsScreensSecurityScreenClosure3, which also sets the flag back to false.
        val regenerateAction = remember {
            { confirmRegenerate.value = true }
        }
        SettingsRow(Icons.Filled.Delete, R.string.regenerate_device_key, onClick = regenerateAction)
    }
}
