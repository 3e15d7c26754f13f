/*
 * Builds the content lambda a lazy list calls for each audiobook index. It looks up the book at
 * that index and draws it as a full-width clickable row. A tap runs a closure built from
 * onOpenBook and that book. items[index] throws for an index outside 0 until items.size, so the
 * list must be sized from the same items list.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.ui.VaskColors

// Row for one audiobook: folder icon, book name and track count.
fun VaskMusicLibraryScreenAudiobooksSectionLambdaLambdaInlinedItemsDefaultClosure131x130x8(
    items: List<AudioBook>,
    onOpenBook: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val book = items[index]
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = VaskMusicLibraryScreenAudiobooksSectionClosure2x1x4x1x1(onOpenBook, book)).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp square tile with 8dp rounded corners; clipping comes before background so the
        // fill takes the rounded shape.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(VaskColors.cardBackground),
            contentAlignment = Alignment.Center,
        ) {
            // The 18dp icon sits centred in the 40dp tile.
            Icon(Icons.Filled.Folder, null, Modifier.size(18.dp), tint = VaskColors.secondaryText)
        }
        Spacer(Modifier.width(12.dp))
        // Long names are cut to one line with an ellipsis rather than wrapping and growing the
        // row.
        Text(book.name, color = VaskColors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The weighted spacer takes all leftover row width, pushing the track count to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // Shows the number of tracks in the book, for example "12" for a book with twelve tracks.
        Text(book.tracks.size.toString(), color = VaskColors.secondaryText, fontSize = 12.sp)
    }
}
