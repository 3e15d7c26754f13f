/*
 * Lays out the regenerate button's row: a refresh icon, a 6 dp gap and the generate label, both
 * tinted with the colour given at construction.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorranex.android.R

/** Content of the regenerate button: a refresh icon and the generate label. */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1x1x12x2(
    private val primaryColor: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // No content description; the text label next to it names the action.
        Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp), tint = primaryColor)
        // Children are placed in the button's row, so this spacer adds horizontal room between
        // icon and text.
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.gen_generate), color = primaryColor)
    }
}
