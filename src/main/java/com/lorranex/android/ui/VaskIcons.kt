/*
 * Gives app-specific names to material icons, and a helper that draws an icon in the accent color
 * by default.
 */
package com.lorranex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's names for the material icons its list screens use. */
object VaskIcons {
    /**
     * Each getter forwards to the material icon every time it is read.
     */
    val Plus: ImageVector get() = Icons.Filled.Add
    val LibraryMusic: ImageVector get() = Icons.Filled.LibraryMusic
    val MoreVert: ImageVector get() = Icons.Filled.MoreVert
}

/** An icon in the accent color unless another [tint] is given. */
@Composable
fun VaskIcon(icon: ImageVector, contentDescription: String, tint: Color = VaskColors.accentBlue) {
    // contentDescription is a non-null String, so every VaskIcon gives screen readers text.
    Icon(icon, contentDescription = contentDescription, tint = tint)
}
