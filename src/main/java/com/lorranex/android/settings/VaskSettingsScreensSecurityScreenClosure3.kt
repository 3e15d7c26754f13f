/*
 * Renders the button that confirms regenerating the device key. On click it asks the store for a
 * new key and resets the status to not_registered with no error. It then passes the store and the
 * key and fingerprint states to refreshLocal and clears confirmRegenerate, the flag the regenerate
 * row in VaskSettingsScreensSecurityScreenClosure1x2 sets.
 */
package com.lorranex.android.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore

internal class VaskSettingsScreensSecurityScreenClosure3(
    private val store: VaskLocalDataStore,
    private val backendStatusRes: MutableState<Int>,
    private val lastErrorRes: MutableState<Int>,
    private val privateKeyExists: MutableState<Boolean>,
    private val fingerprint: MutableState<String>,
    private val confirmRegenerate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the register and check actions, this one does not check or set isWorking.
        val regenerateAction = remember(store) {
            {
                // A new key is not known to the backend yet
                store.regenerateDeviceEncryptionKey()
                backendStatusRes.value = R.string.not_registered
                lastErrorRes.value = R.string.none
                refreshLocal(store, privateKeyExists, fingerprint)
                // Cleared last, after all the status states have been written.
                confirmRegenerate.value = false
            }
        }
        TextButton(
            onClick = regenerateAction,
            content = { Text(stringResource(R.string.regenerate_device_key)) },
        )
    }
}
