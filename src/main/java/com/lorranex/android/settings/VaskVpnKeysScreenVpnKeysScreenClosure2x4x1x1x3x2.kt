/*
 * Supplies the text inside a device's unbind button, filling the vpn_unbind string with a name for
 * the device.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorranex.android.R
import com.lorranex.android.data.VaskVpnDevice

internal class VaskVpnKeysScreenVpnKeysScreenClosure2x4x1x1x3x2(
    private val device: VaskVpnDevice,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // Devices without a label are shown by the start of their id.
        Text(
            text = stringResource(
                R.string.vpn_unbind,
                device.label
                    ?: device
                        .id
                        .take(6),
            ),
        )
    }
}
