/*
 * Shows the localized title hint as placeholder text, in the secondary colour given at
 * construction.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

/** Placeholder of the checklist title field. */
internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x3(
    private val secondaryColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 15 sp matches the new-entry placeholder, so both hints in the dialog are the same size.
        Text(stringResource(R.string.checklist_title_hint), color = secondaryColor, fontSize = 15.sp)
    }
}
