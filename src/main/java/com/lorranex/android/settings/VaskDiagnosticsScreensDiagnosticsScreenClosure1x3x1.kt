/*
 * Renders a given string as semibold text in the accent blue colour, placed inside a card's
 * column.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lorranex.android.ui.VaskColors

internal class VaskDiagnosticsScreensDiagnosticsScreenClosure1x3x1(
    private val text: String,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(vaskCard: ColumnScope) {
        // The text is fixed when the instance is built, so showing different text needs a new
        // instance.
        Text(
            text = text,
            color = VaskColors.accentBlue,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
