/*
 * Draws a home section's title as one lazy list item: bold 17sp text in the primary text colour,
 * with 16dp horizontal and 4dp vertical padding.
 */
package com.lorranex.android.media

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.network.YandexMusicRepository.YandexHomeSection
import com.lorranex.android.ui.VaskColors

/**
 * Заголовок секции в `item { ... }`.
 */
internal class VaskMusicLibraryScreenVaskPlaySectionClosure2x1x1x1(
    private val section: YandexHomeSection
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // The 16dp horizontal padding lines up with the 16dp side inset of the collection card
        // row.
        Text(
            text = section.title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = VaskColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
