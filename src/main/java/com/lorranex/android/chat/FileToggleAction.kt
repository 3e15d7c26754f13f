/*
 * Zero-argument action that passes one captured attachment item to the toggle handler.
 */
package com.lorranex.android.chat

internal class FileToggleAction(
    private val onToggleItem: (RecentAttachmentItem) -> Unit,
    private val item: RecentAttachmentItem,
) : Function0<Unit> {
    fun toggle() {
        onToggleItem.invoke(item)
    }

    override fun invoke() {
        toggle()
    }

}
