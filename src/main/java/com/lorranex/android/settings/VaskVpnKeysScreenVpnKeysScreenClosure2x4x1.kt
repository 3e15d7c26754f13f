/*
 * Renders one VPN key as a card: its code and a status label on one row, a metadata line, then
 * buttons to extend, revoke and unbind each device. The class is itself a composable lambda over
 * ColumnScope, built from the key, the local store and a reload callback. Its invoke ignores the
 * scope argument and draws a new Column. Each button starts a thread that reads the session token
 * from the store, calls the store's vpnKeysRepository, and then calls load.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVpnKey
import com.lorranex.android.ui.VaskColors

internal class VaskVpnKeysScreenVpnKeysScreenClosure2x4x1(
    private val key: VaskVpnKey,
    private val store: VaskLocalDataStore,
    private val load: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    key.code,
                    color = VaskColors.primaryText,
                    fontWeight = FontWeight.Bold,
                )
                // The label checks revoked first, then expired, then falls back to active. The
                // colour follows only key.active, so a key that is neither revoked nor expired but
                // has active false shows the active label in red.
                Text(
                    stringResource(
                        if (key.revoked) R.string.vpn_state_revoked
                        else if (key.expired) R.string.vpn_state_expired
                        else R.string.vpn_state_active
                    ),
                    color = if (key.active) vpnGreen else vpnRed,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                metaLine(key),
                color = VaskColors.secondaryText,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Repository calls run on a background thread, then the list is reloaded.
                TextButton(onClick = {
                    Thread {
                        // With no session token the thread returns before both the repository call
                        // and load, so the list is not refreshed.
                        val token = store.currentSessionToken() ?: return@Thread
                        // runCatching swallows any failure from extend, so load still runs whether
                        // or not the call with argument 90 succeeded.
                        runCatching { store.vpnKeysRepository.extend(token, key.code, 90) }
                        // load is called on this background thread, not on the UI thread.
                        load()
                    }.start()
                }, content = { VaskVpnKeysScreenVpnKeysScreenClosure2x4x1x1x2x2(key)(this) })
                // The revoke button is hidden once the key is revoked, while the extend button
                // shows for every key.
                if (!key.revoked) {
                    TextButton(onClick = {
                        Thread {
                            val token = store.currentSessionToken() ?: return@Thread
                            runCatching { store.vpnKeysRepository.revoke(token, key.code) }
                            load()
                        }.start()
                    }) {
                        Text(stringResource(R.string.vpn_revoke_action))
                    }
                }
            }
            // One unbind button is drawn per device, so an empty devices list draws none. Each
            // button sends that device's id together with the key code.
            for (device in key.devices) {
                TextButton(onClick = {
                    Thread {
                        val token = store.currentSessionToken() ?: return@Thread
                        runCatching { store.vpnKeysRepository.unbind(token, key.code, device.id) }
                        load()
                    }.start()
                }, content = { VaskVpnKeysScreenVpnKeysScreenClosure2x4x1x1x3x2(device)(this) })
            }
        }
    }
}
