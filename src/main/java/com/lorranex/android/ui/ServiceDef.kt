package com.lorranex.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so it can only describe service entries built here.
 */
private data class ServiceDef(
    val icon: ImageVector,
    val titleRes: Int,
    val screen: Screen,
    val color: Color,
)
