/*
 * Builds the body of a settings section with one row per diagnostics category, where tapping a row
 * submits a report for that category along with the current note. The caller's MutableStates are
 * shared with the screen. A tap sets the sending flag and clears the result text and error
 * resource. The report callback then updates all three.
 */
package com.lorranex.android.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.submitDiagnosticsReport
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDiagnosticsCategory

internal class VaskDiagnosticsScreensDiagnosticsScreenClosure1x1(
    private val dataStore: VaskLocalDataStore,
    private val noteState: MutableState<String>,
    private val appContext: Context,
    private val isSendingState: MutableState<Boolean>,
    private val resultTextState: MutableState<String?>,
    private val errorResState: MutableState<Int?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(settingsSection: ColumnScope) {
        VaskDiagnosticsCategory.entries.forEachIndexed { index, category ->
            SettingsRow(
                icon = category.icon(),
                title = category.titleRes,
                onClick = remember(dataStore, category, noteState, appContext) {
                    {
                        // Ignore taps while a report is still being sent
                        if (!isSendingState.value) {
                            // Setting the flag before submitting turns any further taps into
                            // no-ops until the callback clears it.
                            isSendingState.value = true
                            // Clearing the previous outcome first keeps an old result or error
                            // from showing while this report is being sent.
                            resultTextState.value = null
                            errorResState.value = null
                            dataStore.submitDiagnosticsReport(category, noteState.value) { reference: String?, error: Int? ->
                                isSendingState.value = false
                                errorResState.value = error
                                // Success text appears only when there is no error and a reference
                                // is present. For reference "A1" it reads the sent string followed
                                // by ": A1". Any error, or a missing reference, leaves it null.
                                resultTextState.value =
                                    if (error == null && reference != null) {
                                        appContext.getString(R.string.diagnostics_report_sent) + ": " + reference
                                    } else {
                                        null
                                    }
                            }
                        }
                    }
                },
            )
            // Dividers go only between rows, so three categories give two dividers, after indices
            // 0 and 1.
            if (index < VaskDiagnosticsCategory.entries.lastIndex) {
                HorizontalDivider(color = VaskColors.separator)
            }
        }
    }
}
