package com.lorranex.android.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Leading icon of one relay-region entry: a check mark on the selected region, nothing otherwise.
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x3(
    private val selected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (selected) Icon(Icons.Filled.Check, contentDescription = null)
    }
}
