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
) : @Composable ColumnScope.() -> Unit {

    /**
     * Each row reads modeState for its own checked state; selecting writes only to the store, so
     * the highlight changes only once modeState is updated elsewhere.
     */
    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        BackendModeRow(
            mode = VaskBackendEnvironmentMode.Local,
            currentMode = readBackendMode(modeState),
            optionLabelRes = R.string.select_local,
            onSelect = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Local) }
        )
        // Dividers sit between rows, never after the last, so three modes give two separators.
        HorizontalDivider(color = VaskColors.separator)
        BackendModeRow(
            mode = VaskBackendEnvironmentMode.Production,
            currentMode = readBackendMode(modeState),
            optionLabelRes = R.string.select_production,
            onSelect = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Production) }
        )
        HorizontalDivider(color = VaskColors.separator)
        BackendModeRow(
            mode = VaskBackendEnvironmentMode.Custom,
            currentMode = readBackendMode(modeState),
            optionLabelRes = R.string.select_custom,
            onSelect = { store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Custom) }
        )
    }
}
