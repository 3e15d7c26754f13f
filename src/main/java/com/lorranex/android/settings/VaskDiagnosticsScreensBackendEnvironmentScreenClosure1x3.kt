/*
 * Renders a single-line, full-width text field for the custom backend API base URL. The shown text
 * comes from the shared state. Every edit goes straight to the store, and this class never writes
 * that state.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore

/** Section with the editable custom backend API base URL. */
internal class VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x3(
    private val store: VaskLocalDataStore,
    private val customApiBaseUrlState: MutableState<String>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // The field is controlled by its value argument. A keystroke appears on screen only once
        // customApiBaseUrlState holds the new text, because onValueChange hands the whole new
        // string to the store and nothing here updates the state.
        OutlinedTextField(
            value = readCustomApiBaseUrl(customApiBaseUrlState),
            onValueChange = store::setCustomBackendApiBaseUrl,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.custom_backend_url)) }
        )
    }
}
