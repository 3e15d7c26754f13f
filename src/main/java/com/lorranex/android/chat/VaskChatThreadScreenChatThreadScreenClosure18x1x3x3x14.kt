/*
 * Builds a share menu row with the same icon, 10dp gap, 15sp label and tint as the other share row
 * content.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R

/**
 * menuItemColor tints both the icon and the text, so one value styles the whole row.
 */
internal class VaskChatThreadScreenChatThreadScreenClosure18x1x3x3x14(
    private val menuItemColor: Color,
) : @Composable (RowScope) -> Unit {
    /**
     * The override is composable to satisfy the composable RowScope function type.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The icon is left without a description so screen readers announce only the label.
        Icon(
            Icons.Filled.Share,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = menuItemColor,
        )
        // A 10dp gap separates the 20dp icon from its label.
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.share), color = menuItemColor, fontSize = 15.sp)
    }
}
