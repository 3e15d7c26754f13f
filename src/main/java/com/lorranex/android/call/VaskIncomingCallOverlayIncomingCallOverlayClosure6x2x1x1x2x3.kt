package com.lorranex.android.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskIncomingCallOverlayIncomingCallOverlayClosure6x2x1x1x2x3(
    private val isAccepting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Shows the loading label while the accept is in progress and the accept label otherwise,
        // updating whenever isAccepting changes.
        Text(
            text = stringResource(if (isAccepting.value) R.string.loading else R.string.accept),
            color = Color.White,
        )
    }
}
