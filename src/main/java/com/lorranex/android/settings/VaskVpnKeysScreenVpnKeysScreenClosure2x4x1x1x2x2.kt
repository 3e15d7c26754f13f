/*
 * Supplies the text inside a key's action button, choosing the restore or extend label from the
 * key's revoked flag.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorranex.android.R
import com.lorranex.android.data.VaskVpnKey

internal class VaskVpnKeysScreenVpnKeysScreenClosure2x4x1x1x2x2(
    private val key: VaskVpnKey,
) : @Composable (RowScope) -> Unit {
    /**
     * The label is read from resources on each composition, so it follows the current locale and
     * any change in key.revoked.
     */
    @Composable
    override fun invoke(buttonScope: RowScope) {
        // Revoked keys can be restored, active ones extended.
        val label: String =
            if (key.revoked) {
                stringResource(R.string.vpn_restore)
            } else {
                stringResource(R.string.vpn_extend)
            }
        Text(text = label)
    }
}
