/*
 * Provides the settings layouts: a section label, a rounded card holding a group of rows, a
 * tappable row with chevron, and a selectable appearance choice. Int parameters are string
 * resource ids. Rows carry their own vertical padding, while the section card supplies the
 * horizontal inset.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small secondary-colored heading above a group of rows. */
@Composable
fun SectionLabel(titleRes: Int) {
    // The 4dp start inset offsets the label slightly from the card edge below it.
    Text(
        stringResource(titleRes),
        color = VaskColors.secondaryText,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp),
    )
}

/** A group of settings rows in one rounded card, under an optional [title]. */
@Composable
fun SettingsSection(title: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // A null title skips the label, so the card starts directly.
        title?.let { SectionLabel(it) }
        // The card pads 16dp sideways and only 6dp vertically, since each row adds its own 10 to
        // 12dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(VaskColors.cardBackground)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            content = content,
        )
    }
}

/** One tappable settings row: icon, title and a chevron. */
@Composable
fun SettingsRow(icon: ImageVector, title: Int, onClick: () -> Unit) {
    // Clickable precedes padding so the whole padded row is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons carry no description; the title text is what accessibility reads.
        Icon(icon, contentDescription = null, tint = VaskColors.accentBlue, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1f pushes the chevron to the right edge.
        Text(stringResource(title), color = VaskColors.primaryText, modifier = Modifier.weight(1f))
        // The auto-mirrored arrow flips to point left in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = VaskColors.secondaryText)
    }
}

/** One choice of an appearance setting: icon, title and detail, with a check when [selected]. */
@Composable
fun AppearanceRow(icon: ImageVector, titleRes: Int, detailRes: Int, selected: Boolean, onClick: () -> Unit) {
    // 10dp vertical padding, against 12dp in SettingsRow, for a row holding two text lines.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = VaskColors.accentBlue, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets title and detail take the width left beside the icon and the check.
        Column(Modifier.weight(1f)) {
            Text(stringResource(titleRes), color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold)
            Text(stringResource(detailRes), color = VaskColors.secondaryText, fontSize = 13.sp)
        }
        // When not selected, no check is drawn; the weighted column keeps the texts in place
        // either way.
        if (selected) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = VaskColors.accentBlue)
        }
    }
}
