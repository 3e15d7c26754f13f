/*
 * Renders the text captured at construction inside a column, in destructive red with semibold
 * weight; the text cannot change without building a new instance.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.lorranex.android.ui.VaskColors

internal class VaskSettingsDetailScreensHelpScreenClosure1x6x1(private val text: String) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(text, color = VaskColors.destructiveRed, fontWeight = FontWeight.SemiBold)
    }
}
