/*
 * Builds the label for the cancel button as a composable lambda taking a RowScope. It shows the
 * localized cancel string at 14 sp, in the secondary color passed in when the lambda is created.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x6x1(
    private val secondaryColor: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            stringResource(R.string.cancel),
            fontSize = 14.sp,
            color = secondaryColor,
        )
    }
}
