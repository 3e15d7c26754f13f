/*
 * Shows an outlined text field, labelled with the note string resource, that both reads and writes
 * the shared note state.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

internal class VaskDiagnosticsScreensDiagnosticsScreenClosure1x2(
    private val noteState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(settingsSection: ColumnScope) {
        // The field shows three to five lines. Longer input is cut down rather than rejected, so
        // pasting 900 characters keeps the first 800.
        OutlinedTextField(
            value = noteState.value,
            // The note is capped at 800 characters
            onValueChange = remember(noteState) { { note: String -> noteState.value = note.take(800) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.diagnostics_note)) },
            maxLines = 5,
            minLines = 3,
        )
    }
}
