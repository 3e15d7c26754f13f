package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

/** Card body of a placeholder settings page given a vector icon; same layout as the painter one. */
internal class VaskSettingsScreensSimpleSettingsDetailClosure1x1(
    private val titleRes: Int,
    private val icon: ImageVector,
    private val bodyRes: Int,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        with(cardScope) { simpleSettingsCardContent(titleRes, bodyRes, rememberVectorPainter(icon)) }
    }
}
