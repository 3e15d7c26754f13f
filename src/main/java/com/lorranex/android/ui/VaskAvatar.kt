/*
 * Draws round avatars that show a loaded picture when a nonblank URI is given, else a vector icon,
 * else initials; VaskAvatarFill covers a larger area with the same picture or falls back to a 72dp
 * VaskAvatar in its center.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Up to two initials of a name, e.g. "Anna Lee" gives "AL" and a blank name gives "". */
private fun avatarInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }

/**
 * A round avatar of [size]: the picture at [localUri] (a file path, file:, content: or http URL)
 * when there is one, otherwise [icon] or the initials of [name] on the accent color.
 */
@Composable
fun VaskAvatar(
    name: String,
    localUri: String? = null,
    size: Dp = 40.dp,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the accent fill is circular; the fill stays visible behind a
    // picture while it loads.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(VaskColors.accentBlue),
        contentAlignment = Alignment.Center,
    ) {
        // Blank strings count as no picture, so an empty stored URI falls through to the icon or
        // the initials.
        if (!localUri.isNullOrBlank()) {
            AsyncImage(
                model = localUri,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (icon != null) {
            // The icon takes half the diameter: a 52dp avatar gets a 26dp icon.
            Icon(icon, contentDescription = name, tint = Color.White, modifier = Modifier.size(size * 0.5f))
        } else {
            // Text size scales with the circle: 40dp gives 15.2sp and 72dp about 27.4sp; a blank
            // name leaves only the accent circle.
            Text(
                avatarInitials(name),
                color = Color.White,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The avatar filling the whole area given by [modifier] (for example a video tile): the picture
 * cropped to fit, or the initials on the elevated background.
 */
@Composable
fun VaskAvatarFill(
    displayName: String,
    avatarLocalUri: String?,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.background(VaskColors.elevatedBackground), contentAlignment = Alignment.Center) {
        // Same blank check as VaskAvatar, but here the picture fills the whole given area instead
        // of a circle.
        if (!avatarLocalUri.isNullOrBlank()) {
            AsyncImage(
                model = avatarLocalUri,
                contentDescription = displayName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Passes no URI or icon, so this always shows initials in a 72dp circle centered on
            // the elevated background.
            VaskAvatar(displayName, size = 72.dp)
        }
    }
}
