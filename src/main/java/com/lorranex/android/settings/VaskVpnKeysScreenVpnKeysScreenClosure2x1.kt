/*
 * Fills a card with an intro line, a text field for the key name and a button that creates a VPN
 * key. A tap runs the request on a new thread, then writes the outcome into the shared states: the
 * returned code on success, an error message on failure. The busy flag blocks repeat taps and
 * disables the button until the thread finishes.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors

import kotlin.concurrent.thread

/**
 * Each state is a MutableState held by the enclosing screen, so writes made here recompose
 * whatever reads them there.
 */
internal class VaskVpnKeysScreenVpnKeysScreenClosure2x1(
    private val store: VaskLocalDataStore,
    private val load: () -> Unit,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val newCodeState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.vpn_keys_intro),
                color = VaskColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The field writes every keystroke straight into nameState, which the request later
            // reads as the key name.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { it: String -> nameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.vpn_key_name)) },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = {
                    if (!busyState.value) {
                        // The flag is set on the click thread before the worker starts, so a
                        // second tap finds it true and does nothing.
                        busyState.value = true
                        // Clearing the old error means only this attempt's outcome is shown.
                        errorState.value = null
                        // The key is created off the main thread; the list is reloaded on success.
                        thread(start = true) {
                            val token = store.currentSessionToken()
                            // With no session token the busy flag is reset and the thread ends
                            // without a request or an error message.
                            if (token == null) {
                                busyState.value = false
                                return@thread
                            }
                            // runCatching turns any exception from create into a failed Result, so
                            // the thread reaches the failure branch and the final reset instead of
                            // dying.
                            val result: Result<String> = runCatching {
                                val client = store.vpnKeysRepository
                                // A blank name such as "   " becomes "user". Any other text is
                                // passed exactly as typed.
                                val nameLbl = nameState.value.ifBlank { "user" }
                                client.create(
                                    token,
                                    nameLbl,
                                    listOf("usa", "netherlands", "russia"),
                                    90,
                                )
                            }
                            result.onSuccess { code: String ->
                                newCodeState.value = code
                                // The field is cleared only on success, so after a failure the
                                // typed name stays for a retry.
                                nameState.value = ""
                                // load() is called from this worker thread once the new code is
                                // stored.
                                load()
                            }
                            // An exception with message "timeout" gives "VPN key: timeout". A null
                            // message gives "VPN key: error".
                            result.onFailure { e: Throwable ->
                                errorState.value = "VPN key: " + (e.message ?: "error")
                            }
                            // This runs after either branch, so the button is enabled again
                            // whatever the result.
                            busyState.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value,
            ) {
                Text(stringResource(R.string.vpn_create_key))
            }
        }
    }
}
