/*
 * Draws the image generator dialog's close icon in the secondary colour given at construction.
 */
package com.lorranex.android.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

/** Content of the generator dialog's close button: a close icon in the secondary color. */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1x1x1x1(
    private val secondaryColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Unlike the checklist dialog's close icon, this one uses the localized close text as its
        // content description, so accessibility services can announce it.
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = secondaryColor)
    }
}
