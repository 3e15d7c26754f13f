/*
 * Renders a string resource as semibold text in the destructive red colour, placed inside a card's
 * column.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.lorranex.android.ui.VaskColors

internal class VaskDiagnosticsScreensDiagnosticsScreenClosure1x4x1(
    private val textRes: Int,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(vaskCard: ColumnScope) {
        // The id is resolved during composition, so it must name a valid string resource, and the
        // text follows the current configuration's locale.
        Text(
            text = stringResource(textRes),
            color = VaskColors.destructiveRed,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
