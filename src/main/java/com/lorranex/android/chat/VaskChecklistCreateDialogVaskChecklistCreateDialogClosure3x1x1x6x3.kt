/*
 * Builds the label for the submit button. While publishing is true it shows the publishing string;
 * otherwise it shows the resource id the caller chose.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x6x3(
    private val publishing: Boolean,
    private val submitTitleRes: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            stringResource(if (publishing) R.string.checklist_publishing else submitTitleRes),
            fontSize = 14.sp,
        )
    }
}
