/*
 * Builds the column content of a vault's header card for one vault. The first row puts a lock icon
 * beside the vault title, which is cut to two lines with an ellipsis. The second row shows two
 * icon-and-number pairs, the item count and then the pinned count. The function takes the vault
 * and returns the lambda, so each call captures a single vault.
 */
package com.lorranex.android.vault

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskVault
import com.lorranex.android.ui.VaskColors

/** The vault's header card: lock icon and title, then its item and pinned counts. */
internal fun VaskVaultScreensVaultDetailScreenClosure8x1(
    vault: VaskVault,
): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so contentDescription is null and the title beside it carries
        // the meaning for accessibility.
        Icon(Icons.Filled.Lock, contentDescription = null, tint = VaskColors.accentBlue, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            vault.title,
            color = VaskColors.primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Description, contentDescription = null, tint = VaskColors.secondaryText, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        // The counts are printed as bare integers with no formatting or plural wording, so a count
        // of 0 shows as "0".
        Text(vault.itemCount.toString(), color = VaskColors.secondaryText, fontSize = 13.sp)
        // The wider 16dp gap separates the item pair from the pinned pair, while each 4dp gap
        // keeps an icon next to its own number.
        Spacer(Modifier.width(16.dp))
        Icon(Icons.Filled.PushPin, contentDescription = null, tint = VaskColors.secondaryText, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(vault.pinnedCount.toString(), color = VaskColors.secondaryText, fontSize = 13.sp)
    }
}
