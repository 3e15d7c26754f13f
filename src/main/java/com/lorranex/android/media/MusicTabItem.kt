/*
 * Draws one pill-shaped section tab in a lazy list and fills it with the accent colour when it
 * equals the selected section. Tapping the Playlists tab calls navigateToPlaylists instead of
 * onSection, so this tab never reports Playlists as a section change.
 */
package com.lorranex.android.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.ui.VaskColors

@Composable
private fun LazyItemScope.MusicTabItem(
    items: List<MusicSection>,
    selectedSection: MusicSection,
    navigateToPlaylists: () -> Unit,
    onSection: (MusicSection) -> Unit,
    index: Int
) {
    // The index must come from this same list; an index outside items makes items[index] throw.
    val item = items[index]
    val selected = selectedSection == item
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) VaskColors.accentBlue else VaskColors.cardBackground)
            .clickable {
                if (item == MusicSection.Playlists) navigateToPlaylists() else onSection(item)
            }
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        // The text colour flips with the background so the label stays readable on either fill.
        Text(
            text = item.title,
            color = if (selected) VaskColors.background else VaskColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
