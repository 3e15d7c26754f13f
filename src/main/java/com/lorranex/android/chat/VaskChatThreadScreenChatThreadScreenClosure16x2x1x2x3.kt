/*
 * Content lambda for a row-based join-call control. While a call is starting it shows a small
 * white progress spinner in place of the label. Otherwise it shows a phone icon, a gap and the
 * "Join" text.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x2x3(
    private val isStartingCall: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading the state here makes this content recompose whenever the starting flag changes.
        if (isStartingCall.value) {
            // The 16dp size keeps the spinner small inside the row.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
            )
        } else {
            // The icon has no description of its own; the "Join" text beside it carries the label.
            Icon(Icons.Filled.Phone, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Join")
        }
    }
}
