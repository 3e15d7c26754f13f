/*
 * Reports a tap on a checklist entry by calling the callback with the entry and the negation of
 * its current checked flag; the entry itself is left unchanged here.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskChecklistItem

/** Tapping an entry flips its checked state. */
internal class VaskChecklistDialogVaskChecklistDialogClosure5x1x1x4x1x2x1x1(
    private val onToggleItem: (VaskChecklistItem, Boolean) -> Unit,
    private val item: VaskChecklistItem,
) : () -> Unit {
    override fun invoke() {
        onToggleItem(item, !item.checked)
    }
}
