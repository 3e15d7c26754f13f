/*
 * Draws the checklist dialog's close icon, tinted with the colour passed in at construction so it
 * matches the dialog's secondary text.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Content of the dialog's close button: a close icon in the secondary colour. */
internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x1x1(
    private val secondaryColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No content description is given, so this icon adds no spoken label of its own.
        Icon(Icons.Filled.Close, contentDescription = null, tint = secondaryColor, modifier = Modifier.size(20.dp))
    }
}
