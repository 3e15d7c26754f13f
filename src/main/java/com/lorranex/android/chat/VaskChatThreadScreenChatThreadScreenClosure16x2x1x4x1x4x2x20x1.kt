/*
 * Passes each URL given to this callback unchanged to the store's loadLinkPreview.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskLocalDataStore

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x20x1(
    private val store: VaskLocalDataStore
) : (String) -> Unit {
    override fun invoke(url: String) {
        store.loadLinkPreview(url)
    }
}
