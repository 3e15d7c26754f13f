package com.lorranex.android.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

internal class VaskIncomingCallOverlayIncomingCallOverlayClosure6x2x1x1x2x3(
    private val isAccepting: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Shows the loading label while the accept is in progress and the accept label otherwise,
        // updating whenever isAccepting changes.
        Text(
            text = stringResource(if (isAccepting.value) R.string.loading else R.string.accept),
            color = Color.White,
        )
    }
}
