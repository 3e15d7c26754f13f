/*
 * Renders one gallery grid cell. It takes the item at the index, works out its selection number
 * from selectedKeys, and shows it as a VaskRecentMediaTile with a remembered click handler that
 * toggles that item.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VaskAttachmentSheetVaskGalleryAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x5(
    private val items: List<RecentAttachmentItem>,
    private val selectedKeys: List<Any>,
    private val onToggleItem: (RecentAttachmentItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // 1-based position in the selection, or null when the item is not selected
        val selectedIndex = selectedKeys.indexOf(item.selectionKey()).takeIf { it >= 0 }?.plus(1)
        // Keyed on onToggleItem and item, so the same click closure is reused across
        // recompositions until either one changes.
        val onClick = remember(onToggleItem, item) {
            VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x3x1x1(onToggleItem, item)
        }
        VaskRecentMediaTile(item, selectedIndex, onClick)
    }
}
