/*
 * Supplies small shared controls: a round header button, a pill filter choice, a search field and
 * an empty-list placeholder. Int parameters are string resource ids resolved inside with
 * stringResource, so callers pass R.string values rather than text. The two public VaskEmptyState
 * overloads, one taking resource ids and one taking text, both forward to a private three-argument
 * version that does the layout.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A round icon button on the elevated background, as used in screen headers. */
@Composable
fun VaskCircleButton(icon: ImageVector, contentDescription: Int, onClick: () -> Unit) {
    // Clip before clickable keeps both the fill and the ripple inside the 40dp circle.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(VaskColors.elevatedBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription arrives as a resource id and is resolved here for accessibility.
        Icon(icon, contentDescription = stringResource(contentDescription), tint = VaskColors.accentBlue, modifier = Modifier.size(22.dp))
    }
}

/** A pill-shaped filter choice; the selected one is filled with the accent color. */
@Composable
fun FilterChipLike(labelRes: Int, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds by 50 percent of the height, so the chip stays a pill at any
    // label width; clickable after clip keeps the ripple in that shape.
    Text(
        stringResource(labelRes),
        color = if (selected) Color.White else VaskColors.primaryText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) VaskColors.accentBlue else VaskColors.elevatedBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/** A one-line search field with a search icon and a placeholder. */
@Composable
fun VaskSearchField(value: String, placeholder: Int, onValueChange: (String) -> Unit) {
    // The field is controlled: it shows value and reports edits through onValueChange, so the
    // caller must store and pass back the new text or typing has no visible effect. Container
    // colors match in both states, so focus changes only the border.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(placeholder), color = VaskColors.secondaryText) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = VaskColors.secondaryText) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = VaskColors.cardBackground,
            unfocusedContainerColor = VaskColors.cardBackground,
            focusedBorderColor = VaskColors.accentBlue,
            unfocusedBorderColor = VaskColors.separator,
            focusedTextColor = VaskColors.primaryText,
            unfocusedTextColor = VaskColors.primaryText,
        ),
    )
}

/** Shown in place of an empty list: an icon, a title and an optional detail line. */
@Composable
fun VaskEmptyState(icon: ImageVector, titleRes: Int, detailRes: Int?) {
    // A null detailRes gives no detail line.
    VaskEmptyState(icon, stringResource(titleRes), detailRes?.let { stringResource(it) })
}

/** Shown in place of an empty list: an icon and a title given as text. */
@Composable
fun VaskEmptyState(icon: ImageVector, title: String) {
    // Passes a null detail, so text titles never get a detail line.
    VaskEmptyState(icon, title, null)
}

/**
 * Private, so callers go through the resource or text overloads; the shared layout lives here.
 */
@Composable
private fun VaskEmptyState(icon: ImageVector, title: String, detail: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative with no description, so screen readers announce only the texts.
        Icon(icon, contentDescription = null, tint = VaskColors.secondaryText, modifier = Modifier.size(44.dp))
        Text(title, color = VaskColors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // Texts are centered so wrapped lines stay balanced under the icon.
        detail?.let { Text(it, color = VaskColors.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center) }
    }
}
