/*
 * Renders a table payload as a horizontally scrollable block in a chat message: an optional title,
 * an optional header row, then one row per data row. The column count, taken from the header row
 * and the widest data row, decides how many equal-weight cells each data row gets.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskTablePayload

@Composable
fun TableMessageContent(payload: VaskTablePayload, contentColor: Color, titleColor: Color) {
    val headers = payload.headers.orEmpty()
    // Widest of the header row and all data rows; shorter rows are padded with empty cells.
    val columnCount = headers.size.coerceAtLeast(payload.rows.maxOfOrNull { it.size } ?: 0)
    // With no headers and no non-empty rows (for example, null headers and an empty row list), the
    // count is 0 and nothing is drawn.
    if (columnCount <= 0) return
    val scrollState = rememberScrollState()
    // The horizontal scroll measures children without a width limit, so IntrinsicSize.Max sizes
    // the column to its widest row, and the weighted cells then share that width.
    Column(
        modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState).width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null, empty or whitespace-only title is skipped.
        payload.title?.takeIf { it.isNotBlank() }?.let { title ->
            Text(text = title, color = titleColor, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
        // The header row is drawn only when headers exist. It has one cell per header rather than
        // one per column.
        if (headers.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                headers.forEach { header ->
                    Text(
                        text = header,
                        color = contentColor,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        maxLines = 2,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }
            }
        }
        payload.rows.forEachIndexed { _, row ->
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.05f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Short rows are padded: with a column count of 3, the row ["a"] renders as "a",
                // "", "".
                repeat(columnCount) { columnIndex ->
                    Text(
                        text = row.getOrElse(columnIndex) { "" },
                        color = contentColor,
                        fontSize = 13.sp,
                        maxLines = 2,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}
