package com.lorranex.android.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Label of one relay-region entry; the selected region is set in a heavier weight.
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x1(
    private val labelRes: Int,
    private val selected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(stringResource(labelRes), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
