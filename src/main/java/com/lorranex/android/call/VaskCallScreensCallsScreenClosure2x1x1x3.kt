package com.lorranex.android.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorranex.android.R
import com.lorranex.android.ui.FilterChipLike
import com.lorranex.android.ui.SectionLabel

// History label followed by the "all" / "missed" filter chips.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallScreensCallsScreenClosure2x1x1x3(private val filterState: MutableState<String>) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val filter = filterState
        SectionLabel(R.string.history)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip shows selected only when the state holds exactly "all" or "missed"; any other
            // value leaves both chips unselected.
            FilterChipLike(R.string.all, filter.value == "all", {
                // Writing the shared state recomposes every reader, so the list below refilters on
                // the next frame.
                filter.value = "all"
            })
            FilterChipLike(R.string.missed, filter.value == "missed", {
                filter.value = "missed"
            })
        }
    }
}
