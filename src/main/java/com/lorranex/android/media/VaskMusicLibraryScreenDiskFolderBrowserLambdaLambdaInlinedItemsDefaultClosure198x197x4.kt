/*
 * Renders one row of a lazy list of disk items, picking the item by the index the lazy list passes
 * in. The row shows a folder icon on a rounded tile, then the item's name. Its click handler is
 * created through remember and reused across recompositions until the callback or the item
 * changes.
 */
package com.lorranex.android.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.ui.VaskColors

// Lazy list row for a disk sub-folder; clicking it opens the folder.
class VaskMusicLibraryScreenDiskFolderBrowserLambdaLambdaInlinedItemsDefaultClosure198x197x4(
    private val items: List<YandexMusicRepository.DiskItem>,
    private val onOpenDir: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if the index is outside items, so the lazy list must be
        // given the same list size that is captured here.
        val item = items[index]
        // Keying on both onOpenDir and item rebuilds the handler when either changes, so a row
        // reused for a different item never keeps the old item's click target.
        val onClick = remember(onOpenDir, item) {
            VaskMusicLibraryScreenDiskFolderBrowserClosure4x1x3x1x1(onOpenDir, item)
        }
        // clickable comes before padding, so the whole row, padding included, responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 40 dp tile is clipped to 8 dp corners before its background is drawn, so the
            // fill takes the rounded shape.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(VaskColors.cardBackground),
                contentAlignment = Alignment.Center
            ) {
                // The null contentDescription marks the icon as decorative for accessibility,
                // since the name text beside it already identifies the row.
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = VaskColors.secondaryText
                )
            }
            Spacer(Modifier.width(12.dp))
            // Long names are cut to one line with an ellipsis, so every folder row keeps the same
            // height.
            Text(
                text = item.name,
                color = VaskColors.primaryText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
