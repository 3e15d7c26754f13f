/*
 * Fills one context-menu row for read-by with a double-check icon, a 10dp gap and a 15sp label,
 * all tinted with the caller's menuItemColor.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R

/** Context menu content for read-by. */
internal class VaskChatThreadScreenChatThreadScreenClosure18x1x3x3x10(
    private val menuItemColor: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A null description marks the icon as decorative, because the label next to it names the
        // action.
        Icon(
            Icons.Filled.DoneAll,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = menuItemColor,
        )
        Spacer(Modifier.width(10.dp))
        // The label is resolved from resources on each composition, so it follows the current
        // locale.
        Text(stringResource(R.string.read_by), color = menuItemColor, fontSize = 15.sp)
    }
}
