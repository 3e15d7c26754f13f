package com.lorranex.android.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorranex.android.contacts.VaskInlineErrorIndicator

// Inline error indicator for the given message resource.
internal class VaskCallScreensCallsScreenClosure2x1x1x4x1(private val errorRes: Int) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        val err = errorRes
        // The value is an Int resource id, not text; it is passed through unchanged.
        VaskInlineErrorIndicator(err)
    }
}
