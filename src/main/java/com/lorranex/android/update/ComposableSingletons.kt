/*
 * Keeps one composable lambda in an object so every caller shares the same instance.
 */
package com.lorranex.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

// Content of the update UI's "later" text button.
internal object VaskUpdateUiComposableSingletons {
    /**
     * The RowScope receiver matches a Material3 button content slot, and the text shows the
     * localized label in secondary color at 13sp.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later), color = VaskColors.secondaryText, fontSize = 13.sp)
    }
}
