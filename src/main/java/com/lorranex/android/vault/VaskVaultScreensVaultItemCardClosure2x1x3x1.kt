/*
 * Shows a row label that reads the unpin string when the held item is pinned and the pin string
 * otherwise, drawn in the accent blue color. The class is a composable function over RowScope, so
 * it runs as a row's content and reads the item's pin state at composition time.
 */
package com.lorranex.android.vault

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskVaultItem
import com.lorranex.android.ui.VaskColors

// Label of the pin/unpin text button on a vault item card.
internal class VaskVaultScreensVaultItemCardClosure2x1x3x1(
    private val item: VaskVaultItem
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        val composer = currentComposer
        val changed = 0
        // When both checks hold, the label is not emitted and the composer jumps to the end of
        // this group.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace start here and the trace end below are each emitted only while tracing is
        // active.
        if (isTraceInProgress()) {
            traceEventStart(
                21574226,
                changed,
                -1,
                "com.lorranex.android.vault.VaultItemCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VaskVaultScreens.kt:714)"
            )
        }
        // For a pinned item this shows R.string.unpin.
        Text(
            stringResource(
                if (item.isPinned) R.string.unpin else R.string.pin
            ),
            color = VaskColors.accentBlue
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
