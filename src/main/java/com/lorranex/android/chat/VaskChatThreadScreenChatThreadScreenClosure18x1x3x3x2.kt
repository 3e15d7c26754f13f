/*
 * Renders the reply entry of a context menu as a reply arrow, a 10dp gap and a 15sp label, all
 * tinted with the caller's menuItemColor.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R

/** Context menu content for reply. */
internal class VaskChatThreadScreenChatThreadScreenClosure18x1x3x3x2(
    private val menuItemColor: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The icon is decorative, with a null description, since the reply text beside it carries
        // the meaning.
        Icon(
            Icons.Filled.Reply,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = menuItemColor,
        )
        Spacer(Modifier.width(10.dp))
        // R.string.reply is looked up during composition, so a locale change updates the label.
        Text(stringResource(R.string.reply), color = menuItemColor, fontSize = 15.sp)
    }
}
