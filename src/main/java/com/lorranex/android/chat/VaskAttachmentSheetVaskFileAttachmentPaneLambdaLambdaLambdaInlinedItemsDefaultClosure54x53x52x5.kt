/*
 * Renders one recent-document grid cell: it finds the item at the index, works out its selection
 * number and shows a tile with a remembered toggle action.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VaskAttachmentSheetVaskFileAttachmentPaneLambdaLambdaLambdaInlinedItemsDefaultClosure54x53x52x5(
    private val items: List<Any?>,
    private val selectedKeys: List<Any?>,
    private val onToggleItem: Function1<RecentAttachmentItem, Unit>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the list holds anything other than a RecentAttachmentItem.
        val item: RecentAttachmentItem = items[index] as RecentAttachmentItem
        // 1-based position in the selection, or null when the item is not selected
        val selectedIndex: Int = selectedKeys.indexOf(item.selectionKey())
        // Example: a key at position 2 of selectedKeys shows 3, and a missing key (indexOf returns
        // -1) shows no number.
        val selectionNumber: Int? = if (selectedIndex >= 0) selectedIndex + 1 else null
        // The same action instance is kept while the handler and the item stay equal.
        val onToggle = remember(onToggleItem, item) { FileToggleAction(onToggleItem, item) }
        VaskRecentDocumentTile(item, selectionNumber, onToggle)
    }

}
