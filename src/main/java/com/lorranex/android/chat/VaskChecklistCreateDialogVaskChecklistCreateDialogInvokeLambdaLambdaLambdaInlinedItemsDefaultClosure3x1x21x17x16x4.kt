/*
 * Draws one checklist row: the item's text on a single ellipsized line beside an icon button, on a
 * rounded tinted background, followed by a 4 dp gap. The item is looked up by index in the
 * captured list. The button's click handler is built from itemState and that item, and it is
 * remembered across recompositions.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskChecklistItem
import com.lorranex.android.ui.VaskColors

class VaskChecklistCreateDialogVaskChecklistCreateDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure3x1x21x17x16x4(
    private val items: List<VaskChecklistItem>,
    private val primaryColor: Color,
    private val itemState: SnapshotStateList<VaskChecklistItem>,
    private val secondaryColor: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items' range, or this throws.
        val item = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(if (VaskColors.dark) 0xFF1D242E else 0xFFF2F5F9), RoundedCornerShape(10.dp))
                .padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
        ) {
            Text(
                item.text,
                fontSize = 14.sp,
                color = primaryColor,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Keyed on itemState and item, so a handler made for one item is not reused after a
            // different item lands at this index.
            val onRemove = remember(itemState, item) {
                VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x5x1x2x1x1x1(itemState, item)
            }
            IconButton(
                onClick = onRemove,
                content = { VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x5x1x2x1x2(secondaryColor)() },
            )
        }
        Spacer(Modifier.height(4.dp))
    }
}
