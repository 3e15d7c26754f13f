/*
 * Renders one info row with the last error as a string resource id, R.string.none when the latest
 * action reported no error.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.R

internal class VaskSettingsScreensSecurityScreenClosure1x3(
    private val lastErrorRes: MutableState<Int>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        BackendInfoRow(R.string.last_error, lastErrorRes.value)
    }
}
