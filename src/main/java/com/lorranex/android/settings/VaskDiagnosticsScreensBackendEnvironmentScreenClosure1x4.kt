/*
 * Shows the last backend health status and last error, then a row that starts a connection check.
 * The caller shares three states with this section. Two of them hold string resource ids, and the
 * third is a flag that blocks overlapping checks. A tap raises the flag, shows a loading status
 * and clears the error, then asks the store to check the connection. The callback lowers the flag
 * and records reachable or unreachable along with the returned error.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

/** Section showing the last health check result and a row that starts a new check. */
internal class VaskDiagnosticsScreensBackendEnvironmentScreenClosure1x4(
    private val store: VaskLocalDataStore,
    private val healthStatusResState: MutableState<Int>,
    private val lastErrorResState: MutableState<Int>,
    private val isCheckingState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // Both states hold Int resource ids that are resolved to text here, so they must always
        // hold valid string resources.
        BackendInfoRow(R.string.last_backend_health_status, stringResource(readHealthStatusRes(healthStatusResState)))
        HorizontalDivider(color = VaskColors.separator)
        BackendInfoRow(R.string.last_error, stringResource(readLastErrorRes(lastErrorResState)))
        HorizontalDivider(color = VaskColors.separator)
        SettingsRow(
            icon = Icons.Filled.Check,
            title = R.string.check_backend_connection,
            onClick = {
                // Ignore taps while a check is already running
                if (!readIsChecking(isCheckingState)) {
                    // The flag is raised before the check starts, so any tap that comes before the
                    // callback hits the guard and is ignored.
                    writeIsChecking(isCheckingState, true)
                    // Status and error are reset first so the previous result is not shown while
                    // the new check runs.
                    writeHealthStatusRes(healthStatusResState, R.string.loading)
                    writeLastErrorRes(lastErrorResState, R.string.none)
                    store.checkBackendConnection { reachable, errorRes ->
                        writeIsChecking(isCheckingState, false)
                        writeHealthStatusRes(healthStatusResState, if (reachable) R.string.reachable else R.string.unreachable)
                        // A null error id maps to R.string.none, so the error row always has a
                        // resource to resolve.
                        writeLastErrorRes(lastErrorResState, errorRes ?: R.string.none)
                    }
                }
            }
        )
    }
}
