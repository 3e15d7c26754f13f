package com.lorranex.android.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorranex.android.contacts.VaskInlineErrorIndicator

// Inline error indicator for the given message resource.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallScreensCallsScreenClosure2x1x1x4x1(private val errorRes: Int) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val err = errorRes
        // The value is an Int resource id, not text; it is passed through unchanged.
        VaskInlineErrorIndicator(err)
    }
}
