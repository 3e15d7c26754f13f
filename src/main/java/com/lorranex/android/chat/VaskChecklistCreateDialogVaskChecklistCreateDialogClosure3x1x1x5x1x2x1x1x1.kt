/*
 * Deletes one captured entry from the shared draft list, which Compose observes, so the dialog
 * redraws without it.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorranex.android.data.VaskChecklistItem

/** Removes one entry from the draft checklist. */
internal class VaskChecklistCreateDialogVaskChecklistCreateDialogClosure3x1x1x5x1x2x1x1x1(
    private val itemState: SnapshotStateList<VaskChecklistItem>,
    private val item: VaskChecklistItem,
) : () -> Unit {
    override fun invoke() {
        // Removes the first equal element only; has no effect if it is already gone.
        itemState.remove(item)
    }
}
