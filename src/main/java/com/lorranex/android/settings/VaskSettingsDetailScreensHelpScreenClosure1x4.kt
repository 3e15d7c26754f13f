/*
 * Fills a row slot with either a small white progress spinner or a text label, chosen from the
 * shared sending state.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorranex.android.R

internal class VaskSettingsDetailScreensHelpScreenClosure1x4(private val canSend: Boolean, private val isSending: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // isSending takes precedence: while it is true the spinner shows whatever canSend is.
        // Otherwise send shows only when canSend is true, else help_send_hint. canSend is fixed
        // per instance.
        if (isSending.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text(stringResource(if (canSend) R.string.send else R.string.help_send_hint))
    }
}
