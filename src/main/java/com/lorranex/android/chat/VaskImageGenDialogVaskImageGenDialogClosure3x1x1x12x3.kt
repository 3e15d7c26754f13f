/*
 * Fills a text button with just the localized close label, tinted with the secondary colour passed
 * at construction.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

/** Content of the close button beside regenerate. */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1x1x12x3(
    private val secondaryColor: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Text only, with no icon, unlike the regenerate button's content.
        Text(stringResource(R.string.close), color = secondaryColor)
    }
}
