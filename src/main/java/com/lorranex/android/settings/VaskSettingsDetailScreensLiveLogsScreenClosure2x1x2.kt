/*
 * Fills a row slot with a 13sp label that switches between resume and pause according to a shared
 * paused state.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.lorranex.android.R

internal class VaskSettingsDetailScreensLiveLogsScreenClosure2x1x2(private val paused: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading paused.value here makes the label recompose whenever that state flips, so it
        // stays in step without extra wiring.
        Text(stringResource(if (paused.value) R.string.resume else R.string.pause), fontSize = 13.sp)
    }
}
