/*
 * Draws the contents of the profile save button. While isSaving is true, it shows a small white
 * spinner and a loading label; otherwise it shows a save icon and a save label. Both branches read
 * the same MutableState, so changing it swaps the leading element and the text together on the
 * next recomposition.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorranex.android.R

internal class VaskSettingsScreensEditProfileScreenClosure1x4(
    private val isSaving: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        SaveButton: RowScope,
    ) {
        if (isSaving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The content description is null because the label beside the icon already names the
            // action.
            Icon(Icons.Filled.Save, contentDescription = null)
        }
        // The spacer is drawn in both states, so only the leading element and the label text
        // change between saving and idle.
        Spacer(modifier = Modifier.size(8.dp))
        Text(
            text = stringResource(if (isSaving.value) R.string.loading else R.string.save),
        )
    }
}
