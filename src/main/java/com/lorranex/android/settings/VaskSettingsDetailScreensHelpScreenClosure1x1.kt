/*
 * Renders a multi-line outlined text field inside a column, bound to a message state held by the
 * caller.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class VaskSettingsDetailScreensHelpScreenClosure1x1(private val message: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Input is cut to its first 4,000 characters before being stored, so pasting 4,500
        // characters keeps 4,000; the field shows three to six lines.
        OutlinedTextField(value = message.value, onValueChange = { message.value = it.take(4_000) }, modifier = Modifier.fillMaxWidth(), maxLines = 6, minLines = 3)
    }
}
