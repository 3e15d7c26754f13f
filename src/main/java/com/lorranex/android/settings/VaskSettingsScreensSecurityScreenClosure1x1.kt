/*
 * Renders the read-only status rows of the security section: whether a private key exists locally,
 * the backend registration status and the device fingerprint, separated by dividers. It only reads
 * the three states it is given, so these rows recompose whenever the register, check or regenerate
 * actions in the classes below write to states of those names.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

internal class VaskSettingsScreensSecurityScreenClosure1x1(
    private val privateKeyExists: MutableState<Boolean>,
    private val backendStatusRes: MutableState<Int>,
    private val fingerprint: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        BackendInfoRow(
            R.string.private_key_exists_locally,
            if (privateKeyExists.value) R.string.yes else R.string.no,
        )
        HorizontalDivider(color = VaskColors.separator)
        // backendStatusRes holds a string resource id, not text, and is passed through as is.
        BackendInfoRow(R.string.public_key_registered, backendStatusRes.value)
        HorizontalDivider(color = VaskColors.separator)
        // Shows a placeholder text until a fingerprint is available
        BackendInfoRow(R.string.device_fingerprint, fingerprint.value.ifBlank { stringResource(R.string.not_ready) })
    }
}
