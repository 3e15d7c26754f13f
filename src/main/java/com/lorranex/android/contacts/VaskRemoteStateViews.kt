/*
 * Renders the four states a remote-loaded list can be in. A full-width rounded card with a spinner
 * or an error message stands in for the list when nothing has loaded yet. A thin red error line or
 * progress bar sits above a list that still shows earlier content. The choice between these states
 * is made by the caller: these composables take no load state, only the string resource of the
 * error and an optional retry action.
 */
package com.lorranex.android.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

/** A card with a spinner, shown in place of a list while its first load runs. */
@Composable
fun VaskLoadingCard() {
    // The clip comes before the background so the fill takes the 20 dp rounded shape. The padding
    // comes after it, so it sits inside the colored card rather than around it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(VaskColors.cardBackground)
            .padding(20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At 20 dp with a 2 dp stroke, the spinner is about the height of one text line, so the
        // card keeps the same height as a single-line row.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = VaskColors.accentBlue, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.loading), color = VaskColors.secondaryText)
    }
}

/**
 * A card with the failed load's message ([errorRes]) in place of a list, with a retry button when
 * [onRetry] is given.
 */
@Composable
fun VaskRemoteErrorCard(errorRes: Int, onRetry: (() -> Unit)?) {
    // Same shape and background as the loading card, so swapping loading for error does not make
    // the layout jump in style. Only the vertical padding is tighter, to leave room for the 48 dp
    // icon button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(VaskColors.cardBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = VaskColors.destructiveRed)
        Spacer(Modifier.width(12.dp))
        // The weight lets the message take all space left after the icon and the button. Long
        // messages wrap instead of pushing the retry button off the edge.
        Text(stringResource(errorRes), color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // With onRetry null the card shows only the icon and the message. Callers pass null when a
        // retry would not help.
        if (onRetry != null) {
            IconButton(onClick = onRetry) {
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = VaskColors.accentBlue)
            }
        }
    }
}

/** A one-line error note above a list that still shows its earlier content. */
@Composable
fun VaskInlineErrorIndicator(errorRes: Int) {
    // The row has no background and only 4 dp vertical padding, so it reads as a note on the list
    // rather than a replacement for it.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = VaskColors.destructiveRed, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(errorRes), color = VaskColors.destructiveRed, fontSize = 13.sp)
    }
}

/** A thin progress bar above a list that is being refreshed. */
@Composable
fun VaskInlineRefreshIndicator() {
    // No progress value is passed, so the bar animates indefinitely until the caller stops showing
    // it.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = VaskColors.accentBlue,
        trackColor = VaskColors.separator,
    )
}
