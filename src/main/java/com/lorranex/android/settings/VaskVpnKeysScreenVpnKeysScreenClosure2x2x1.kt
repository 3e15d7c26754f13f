/*
 * Shows a newly created key code in large, spaced accent text, with a button that copies the code
 * to the system clipboard. After copying, it shows a short toast confirming the copy.
 */
package com.lorranex.android.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

/**
 * The context is used both to reach the clipboard service and as the toast's context.
 */
internal class VaskVpnKeysScreenVpnKeysScreenClosure2x2x1(
    private val code: String,
    private val context: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The code is shown exactly as received, with no formatting or trimming.
            Text(
                text = code,
                color = VaskColors.accentBlue,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // setPrimaryClip replaces whatever the clipboard held before with a plain-text clip
            // labelled "VPN key".
            Button(
                onClick = {
                    val cm = context.getSystemService("clipboard") as ClipboardManager
                    val clip = ClipData.newPlainText("VPN key", code)
                    cm.setPrimaryClip(clip)
                    Toast.makeText(context, R.string.copied_to_clipboard, 0).show()
                },
            ) {
                Text(stringResource(R.string.copy))
            }
        }
    }
}
