package com.lorranex.android.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the report entry; it reads "sending" while a report is in flight.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x4(
    private val reportInProgress: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(if (reportInProgress.value) "Sending report…" else "Report problem")
    }
}
