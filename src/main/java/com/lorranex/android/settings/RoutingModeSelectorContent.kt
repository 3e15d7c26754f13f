/*
 * Lists every VaskABTestMode entry as a tappable row under a bold heading. Each row has a check or
 * empty-circle icon, and the chosen row carries an active label. The selection lives in remembered
 * local state, seeded from VaskABTestMode.current(context). A tap stores the mode through
 * setCurrent and then updates that local state so the icons redraw. Only after that does the tap
 * ask the store to reconnect realtime and to set the node preference.
 */
package com.lorranex.android.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.reconnectRealtime
import com.lorranex.android.ui.VaskColors

@Composable
internal fun ColumnScope.RoutingModeSelectorContent(
    context: Context,
    store: VaskLocalDataStore,
) {
    Text(
        text = stringResource(R.string.ab_test_mode),
        color = VaskColors.secondaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
    // With no keys, remember reads the current mode only on the first composition. A mode changed
    // elsewhere shows up only if this content leaves composition and comes back.
    val selectedMode = remember { mutableStateOf(VaskABTestMode.current(context)) }
    VaskABTestMode.entries.forEachIndexed { index, mode ->
        val selected = selectedMode.value == mode
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Persist the chosen mode, then reconnect realtime and report the node preference.
                    VaskABTestMode.setCurrent(context, mode)
                    // setCurrent alone doesn't redraw anything, since nothing here observes the
                    // stored mode. Writing this state triggers the recomposition that moves the
                    // check icon and the active label.
                    selectedMode.value = mode
                    store.reconnectRealtime()
                    store.setNodePreference(mode.rawValue, context)
                }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = mode.displayName,
                modifier = Modifier.size(24.dp),
                tint = if (selected) VaskColors.accentBlue else VaskColors.secondaryText,
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = mode.displayName,
                color = VaskColors.primaryText,
            )
            // In RowScope, weight(1f) gives this spacer all leftover width. That pushes the active
            // label to the row's right edge.
            Spacer(modifier = Modifier.weight(1.0f))
            if (selected) {
                Text(
                    text = stringResource(R.string.active),
                    color = VaskColors.accentBlue,
                    fontSize = 14.sp,
                )
            }
        }
        // Dividers go only between rows. With three entries, lastIndex is 2, so dividers follow
        // indices 0 and 1 and none follows the last row.
        if (index < VaskABTestMode.entries.lastIndex) {
            HorizontalDivider(color = VaskColors.separator)
        }
    }
}
