/*
 * Draws one row of a checklist inside a lazy list. The list calls this composable lambda with an
 * index, which selects the item from items. The row is tappable, and its circular marker, text
 * colour and strike-through all follow item.checked. A divider is drawn unless the item's id
 * equals the id of the last entry in itemsInlined, which must be non-empty because last() throws
 * on an empty list.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.data.VaskChecklistItem

class VaskChecklistDialogVaskChecklistDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure5x1x18x17x16x4(
    private val items: List<VaskChecklistItem>,
    private val onToggleItem: (VaskChecklistItem, Boolean) -> Unit,
    private val itemsInlined: List<VaskChecklistItem>,
    private val secondaryColor: Color,
    private val accentColor: Color,
    private val primaryColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds, or this lookup throws.
        val item = items[index]
        // Keyed on onToggleItem and item, so the click handler is rebuilt only when one of them
        // changes. Otherwise the same instance is reused across recompositions.
        val onClick = remember(onToggleItem, item) {
            VaskChecklistDialogVaskChecklistDialogClosure5x1x1x4x1x2x1x1(onToggleItem, item)
        }
        // clickable comes before padding, so the tap area also covers the 6dp horizontal and 9dp
        // vertical padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 6.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checked: a filled accent circle with an accent border. Unchecked: a transparent fill
            // with a secondaryColor border at 70% alpha.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(
                        if (item.checked) accentColor
                        else Color.Transparent
                    )
                    .border(
                        1.5.dp,
                        if (item.checked) accentColor
                        else secondaryColor.copy(alpha = 0.7f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The check mark is decorative (null contentDescription) and appears only for
                // checked items.
                if (item.checked) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all the width left after the 22dp marker and 12dp spacer.
            // Checked text is dimmed to secondaryColor and struck through.
            Text(
                item.text,
                modifier = Modifier.weight(1f),
                color = if (item.checked) secondaryColor else primaryColor,
                fontSize = 15.sp,
                textDecoration = if (item.checked) TextDecoration.LineThrough
                            else TextDecoration.None
            )
        }
        // No divider after the last item
        if (item.id != itemsInlined.last().id) {
            // The 40dp start inset is 6 padding + 22 marker + 12 spacer, so the divider starts
            // where the text does. Because the check compares ids, any item sharing the last
            // item's id also gets no divider.
            HorizontalDivider(
                modifier = Modifier.padding(start = 40.dp),
                thickness = 0.5.dp,
                color = secondaryColor.copy(alpha = 0.18f)
            )
        }
    }
}
