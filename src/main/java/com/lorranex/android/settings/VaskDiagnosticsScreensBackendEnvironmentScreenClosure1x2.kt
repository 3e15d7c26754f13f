/*
 * Renders one selectable row for each backend environment mode: Local, Production and Custom.
 * Every row gets its own target mode plus the same current mode read from the shared state, which
 * lets the row compare the two to show the selection. A tap writes only that row's mode to the
 * store. This section never changes modeState itself.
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

/** Section with one selectable row per backend environment mode. */
internal class VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x2(
    private val store: VaskLocalDataStore,
    private val modeState: MutableState<VaskBackendEnvironmentMode>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // The current mode is read once per row. Within a single composition all three reads see
        // the same value.
        BackendModeRow(
            target = VaskBackendEnvironmentMode.Local,
            selected = readBackendMode(modeState),
            labelRes = R.string.select_local,
            onClick = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Local) }
        )
        // Dividers sit only between rows, so three rows get two dividers.
        HorizontalDivider(color = VaskColors.separator)
        BackendModeRow(
            target = VaskBackendEnvironmentMode.Production,
            selected = readBackendMode(modeState),
            labelRes = R.string.select_production,
            onClick = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Production) }
        )
        HorizontalDivider(color = VaskColors.separator)
        // Choosing Custom stores only the mode. The custom URL itself is edited in the separate
        // text field section.
        BackendModeRow(
            target = VaskBackendEnvironmentMode.Custom,
            selected = readBackendMode(modeState),
            labelRes = R.string.select_custom,
            onClick = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Custom) }
        )
    }
}
