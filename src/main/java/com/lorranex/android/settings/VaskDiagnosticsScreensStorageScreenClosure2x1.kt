/*
 * Implements the Data section as a composable function object that can be passed wherever a
 * ColumnScope content lambda is expected. It reads the summary holder on each invocation, so
 * replacing summary.value redraws all three rows.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalStorageSummary
import com.lorranex.android.ui.VaskColors

/** The Data section of Storage: count and size of the photos, files and voice messages kept here. */
internal class VaskDiagnosticsScreensStorageScreenClosure2x1(
    private val summary: MutableState<VaskLocalStorageSummary>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        // The display strings come preformatted from the summary; this section only places them,
        // with a divider between rows and none after the last.
        BackendInfoRow(R.string.photos, summary.value.photosDisplay)
        HorizontalDivider(color = VaskColors.separator)
        BackendInfoRow(R.string.files, summary.value.filesDisplay)
        HorizontalDivider(color = VaskColors.separator)
        BackendInfoRow(R.string.voice_messages, summary.value.voiceDisplay)
    }
}
