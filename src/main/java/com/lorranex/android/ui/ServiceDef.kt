/*
 * Builds the Services tab as a grid of tappable tiles from a fixed list of service entries. Each
 * entry pairs an icon, a title string resource, a destination Screen and a tile color. The screen
 * splits the list into rows of three and draws one tile per entry, padding a short last row with
 * empty spacers. A tap passes that entry's Screen to the caller's onNavigate callback, so the
 * actual navigation happens outside this code. Card and text colors come from VaskColors, which is
 * read while the tiles compose.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R

/**
 * One grid entry: its icon, the string resource for its title, the screen a tap opens, and the
 * fill color of the icon square.
 */
private data class ServiceDef(
    val icon: ImageVector,
    val titleRes: Int,
    val screen: Screen,
    val color: Color,
)

/** The services the Services tab opens, in display order. */
private val vaskServices = listOf(
    ServiceDef(Icons.Filled.LibraryMusic, R.string.music_library, Screen.MusicLibrary, Color(0xFFFF9500)),
    ServiceDef(Icons.Filled.Movie, R.string.movies, Screen.Movies, Color(0xFF5856D6)),
    ServiceDef(Icons.Filled.SmartDisplay, R.string.youtube, Screen.YouTube, Color(0xFFFF3B30)),
    ServiceDef(Icons.Filled.MusicNote, R.string.youtube_music, Screen.YouTubeMusic, Color(0xFFE53935)),
    ServiceDef(Icons.Filled.Album, R.string.spotify, Screen.Spotify, Color(0xFF1DB954)),
    ServiceDef(Icons.Filled.Headphones, R.string.yandex_music, Screen.YandexMusic, Color(0xFFFFCC00)),
    ServiceDef(Icons.Filled.SportsEsports, R.string.games, Screen.Games, Color(0xFF34C759)),
    ServiceDef(Icons.Filled.Translate, R.string.standalone_translator, Screen.StandaloneTranslator(), Color(0xFF0A84FF)),
    ServiceDef(Icons.Filled.Contacts, R.string.contacts, Screen.Contacts, Color(0xFF8E8E93)),
)

/** The Services tab: a grid of tiles, three a row, each opening its service's screen. */
@Composable
fun VaskServicesScreen(onNavigate: (Screen) -> Unit) = VaskRootScreen(R.string.tab_os) {
    /**
     * chunked(3) gives full rows of three and a shorter final row when the count is not a multiple
     * of three, e.g. ten entries give rows of 3, 3, 3 and 1.
     */
    vaskServices.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Equal weights split the row width evenly among the tiles after the 12dp gaps.
            row.forEach { service -> ServiceTile(service, Modifier.weight(1f)) { onNavigate(service.screen) } }
            // Fills the missing slots of a short row, e.g. a one-tile row gets two spacers, so the
            // lone tile stays a third of the width instead of stretching across.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun ServiceTile(service: ServiceDef, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before background and clickable so the fill and touch ripple follow the
    // rounded corners, and padding comes last so it sits inside the clickable area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(VaskColors.cardBackground)
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(service.color),
            contentAlignment = Alignment.Center,
        ) {
            // No content description is given because the title text below names the tile.
            Icon(service.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        // Long titles wrap to at most two lines and stay centered under the icon.
        Text(stringResource(service.titleRes), color = VaskColors.primaryText, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2)
    }
}
