/*
 * Draws the floating root tab bar as a rounded, shadowed row of equal-width tabs, each taking its
 * icon, label, selection, badge and click handler from a VaskFloatingTabItem.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The floating bar of the root tabs: one entry per item, in the given order, with the selected one
 * in the accent color and a red count badge when an item has one.
 */
@Composable
fun VaskFloatingTabBar(items: List<VaskFloatingTabItem>, modifier: Modifier = Modifier) {
    // Outer padding comes first so the margin lies outside the shadow; shadow and clip share the
    // 32dp shape, and the inner padding sits inside the card color.
    Row(
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(32.dp))
            .clip(RoundedCornerShape(32.dp))
            .background(VaskColors.cardBackground)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f on every tab splits the width equally, in list order.
        items.forEach { item -> VaskFloatingTab(item, Modifier.weight(1f)) }
    }
}

@Composable
private fun VaskFloatingTab(item: VaskFloatingTabItem, modifier: Modifier) {
    // One color drives both the icon tint and the label, so they change together with selection.
    val color = if (item.selected) VaskColors.accentBlue else VaskColors.secondaryText
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = item.onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // keepOriginalTint passes Color.Unspecified, which makes Icon draw the image in its
            // own colors instead of the selection color.
            val tint = if (item.keepOriginalTint) Color.Unspecified else color
            // A vector icon wins over a drawable resource; with neither, the tab shows a 26dp
            // avatar from the item's name and URI, untinted.
            when {
                item.icon != null -> Icon(item.icon, contentDescription = item.label, tint = tint, modifier = Modifier.size(26.dp))
                item.iconRes != null -> Icon(painterResource(item.iconRes), contentDescription = item.label, tint = tint, modifier = Modifier.size(26.dp))
                else -> VaskAvatar(item.avatarName, item.avatarUri, 26.dp)
            }
            // Zero hides the badge; 100 or more shows "99+".
            if (item.badgeCount > 0) {
                // The badge is pinned to the icon's top-end corner and shifted 10dp right and 4dp
                // up so it overhangs; the 18dp minimum width keeps a single digit roughly round.
                Text(
                    if (item.badgeCount > 99) "99+" else item.badgeCount.toString(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 10.dp, y = (-4).dp)
                        .defaultMinSize(minWidth = 18.dp)
                        .clip(CircleShape)
                        .background(VaskColors.destructiveRed)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        // Selected labels use semibold as well as the accent color.
        Text(item.label, color = color, fontSize = 11.sp, fontWeight = if (item.selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
