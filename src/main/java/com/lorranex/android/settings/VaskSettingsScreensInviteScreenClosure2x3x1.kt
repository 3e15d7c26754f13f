/*
 * Shows an invite code in large, bold, letter-spaced accent text, centered above a button that
 * copies the code to the system clipboard and confirms with a short toast. The class itself is the
 * composable lambda. Its constructor captures the code and context that both the text and the
 * click handler read.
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

/** Card content showing an invite code with a button that copies it to the clipboard. */
internal class VaskSettingsScreensInviteScreenClosure2x3x1(
    private val code: String,
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The extra letter spacing spreads the characters of the code apart.
            Text(
                text = code,
                color = VaskColors.accentBlue,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The clipboard service is looked up on each click. The clip is plain text labelled
            // "Invite code", and a toast length of 0 is Toast.LENGTH_SHORT.
            Button(onClick = {
                val clipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(
                    ClipData.newPlainText("Invite code", code)
                )
                Toast.makeText(context, R.string.copied_to_clipboard, 0).show()
            }) {
                // The button label comes from a string resource, while the copied value is the raw
                // code.
                Text(stringResource(R.string.copy))
            }
        }
    }
}
