/*
 * Describes one floating tab: its label, an optional vector or resource icon, badge count, avatar
 * details, tint behavior and click handler.
 */
package com.lorranex.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

class VaskFloatingTabItem(
    val label: String,
    val icon: ImageVector? = null,
    val iconRes: Int? = null,
    val selected: Boolean,
    val badgeCount: Int = 0,
    val avatarName: String = "",
    val avatarUri: String? = null,
    val keepOriginalTint: Boolean = false,
    val onClick: () -> Unit,
)
