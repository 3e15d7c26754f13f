/*
 * Renders the send button's content from the shared sending flag, switching between a spinner and
 * the label as the flag changes.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorranex.android.R

/** Content of the send button: a small spinner while the upload runs, else the send label. */
internal class VaskImageGenDialogVaskImageGenDialogClosure3x1x1x11(
    private val sending: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading sending.value here subscribes this content to the flag, so a change elsewhere
        // redraws the button.
        if (sending.value) {
            // White, 18 dp with a 2 dp stroke, small enough to sit in the button's row.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.send))
        }
    }
}
