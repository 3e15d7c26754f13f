package com.lorranex.android.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the report entry; it reads "sending" while a report is in flight.
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x5x3x3x4(
    private val reportInProgress: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (reportInProgress.value) "Sending report…" else "Report problem")
    }
}
