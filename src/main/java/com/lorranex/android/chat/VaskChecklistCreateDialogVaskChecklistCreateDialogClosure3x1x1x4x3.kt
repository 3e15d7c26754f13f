/*
 * Shows the localized new-entry hint as placeholder text, tinted with the colour passed in at
 * construction.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

/** Placeholder of the new-entry field. */
internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x4x3(
    private val secondaryColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Same 15 sp size as the title placeholder, so the two hints look alike.
        Text(stringResource(R.string.checklist_item_hint), color = secondaryColor, fontSize = 15.sp)
    }
}
