/*
 * Shows the current error message as a list item in red 13sp text. A null error renders as an
 * empty Text that still takes its padding.
 */
package com.lorranex.android.media

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.ui.VaskColors

internal class VaskMoviesScreenVaskMoviesScreenClosure6x1x2(
    private val errorText: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading errorText here makes the item recompose whenever the message changes.
        val text = errorText.value ?: ""
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = VaskColors.destructiveRed,
            fontSize = 13.sp,
        )
    }
}
