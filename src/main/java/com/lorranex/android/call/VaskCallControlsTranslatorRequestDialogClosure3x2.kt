package com.lorranex.android.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Label of the translator request button; switches while a request is in flight.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallControlsTranslatorRequestDialogClosure3x2(
    private val isRequesting: MutableState<Boolean>
) {
    /**
     * Shows requesting while a request is in flight, otherwise start translation.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            stringResource(
                if (isRequesting.value) com.lorranex.android.R.string.requesting
                else com.lorranex.android.R.string.start_translation
            )
        )
    }
}
