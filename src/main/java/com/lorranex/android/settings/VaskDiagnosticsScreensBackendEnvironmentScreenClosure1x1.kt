/*
 * Renders a read-only backend section as three label and value rows split by dividers. The first
 * row shows the label of the mode held in the shared mode state. The other two show the API and
 * WebSocket base URLs, which are read from the local store each time the section composes.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import com.lorranex.android.ui.VaskColors

/** Section showing the selected environment and the current API and WebSocket base URLs. */
internal class VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x1(
    private val store: VaskLocalDataStore,
    private val modeState: MutableState<VaskBackendEnvironmentMode>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // The mode comes from the caller's modeState, not from the store, so this row follows
        // whatever the caller keeps in that state.
        BackendInfoRow(R.string.selected_environment, readBackendMode(modeState).labelRes())
        HorizontalDivider(color = VaskColors.separator)
        // Both URLs are fetched afresh from the store on every run of invoke rather than cached in
        // this class.
        BackendInfoRow(R.string.current_api_base_url, store.backendApiBaseUrl())
        HorizontalDivider(color = VaskColors.separator)
        BackendInfoRow(R.string.current_ws_base_url, store.backendWsBaseUrl())
    }
}
