/*
 * Draws the current error message as a full-width lazy list item in the secondary text colour;
 * errorText.value is read during composition, so the item recomposes whenever that state changes.
 */
package com.lorranex.android.media

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.ui.VaskColors

// ─────────────────────────────────────────────────────────────────
// 错误文本 item
// ─────────────────────────────────────────────────────────────────
internal class VaskYouTubeScreenVaskYouTubeScreenClosure23x2x1x1(
    private val errorText: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null error becomes an empty string rather than skipping the Text, so the item still
        // takes up room, including its 24 dp top padding.
        Text(
            text = errorText.value ?: "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            color = VaskColors.secondaryText,
            fontSize = 13.sp,
        )
    }
}
