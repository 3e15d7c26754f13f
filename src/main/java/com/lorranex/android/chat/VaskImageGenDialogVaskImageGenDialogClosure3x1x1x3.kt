/*
 * Shows the localized prompt label as placeholder text in a faded secondary colour.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

/** Placeholder of the prompt field, shown while the prompt is empty. */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1x1x3(
    private val secondaryColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Alpha 0.6 dims the secondary colour further, setting the hint apart from typed text.
        Text(stringResource(R.string.gen_prompt_label), color = secondaryColor.copy(alpha = 0.6f), fontSize = 15.sp)
    }
}
