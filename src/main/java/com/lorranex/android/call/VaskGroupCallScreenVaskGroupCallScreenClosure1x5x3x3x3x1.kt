package com.lorranex.android.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// Label of one relay-region entry; the selected region is set in a heavier weight.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x1(
    private val labelRes: Int,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(stringResource(labelRes), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
