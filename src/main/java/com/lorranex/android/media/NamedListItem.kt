/*
 * Draws one row of a lazy list of named counts: a rounded tile holding the icon, the entry's name,
 * and its count pushed to the far end. The list, the click handler and the icon are fixed when the
 * class is built, so one instance can be invoked once for each index. Tapping anywhere on the row
 * passes that entry's name to onDetail.
 */
package com.lorranex.android.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.network.YandexNamedCount
import com.lorranex.android.ui.VaskColors

internal class NamedListItem(private val items: List<YandexNamedCount>, private val onDetail: (String) -> Unit, private val icon: ImageVector) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val count = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onDetail(count.name) }
                .padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(VaskColors.cardBackground),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and the name text labels the row.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = VaskColors.secondaryText
                )
            }
            Spacer(Modifier.width(12.dp))
            // Limiting the name to one line keeps every row the same height and cuts off long
            // names.
            Text(
                text = count.name,
                color = VaskColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // The weighted spacer takes all width left over after the tile and the name, which
            // pushes the count to the right edge; for example, with the count 7 the row ends in
            // "7".
            Spacer(Modifier.weight(1f))
            Text(
                text = count.count.toString(),
                color = VaskColors.secondaryText,
                fontSize = 12.sp
            )
        }
    }
}
