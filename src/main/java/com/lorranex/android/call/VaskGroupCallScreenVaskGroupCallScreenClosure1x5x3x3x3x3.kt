package com.lorranex.android.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Leading icon of one relay-region entry: a check mark on the selected region, nothing otherwise.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x3x3(
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        if (selected) Icon(Icons.Filled.Check, contentDescription = null)
    }
}
