/*
 * Draws the inside of a send-logs button from a nullable string state. It shows a small white
 * spinner only while the value is exactly "sending". Otherwise it shows a text label: the sent
 * text for any value starting with "sent", and the send text for null or anything else. The state
 * is only read, never written.
 */
package com.lorranex.android.settings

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
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

@Composable
internal fun RowScope.LiveLogsSendButtonContent(
    sendState: MutableState<String?>,
) {
    if (sendState.value == "sending") {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The value is copied into a local val because Kotlin can't smart-cast a MutableState
        // property. The null check then lets startsWith be called on a non-null String.
        val state = sendState.value
        val label: String =
            if (state != null && state.startsWith("sent")) {
                stringResource(R.string.sent_logs)
            } else {
                stringResource(R.string.send_to_server)
            }
        Text(
            text = label,
            fontSize = 13.sp,
        )
    }
}
