/*
 * Provides the standard card container: a rounded, padded column that callers fill through a
 * ColumnScope content lambda.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A full-width rounded card in the card background color; its content is laid out as a column. */
@Composable
fun VaskCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip precedes background so the color has rounded corners, and padding comes last so the
    // 16dp inset lies inside the color; children sit 8dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(VaskColors.cardBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
