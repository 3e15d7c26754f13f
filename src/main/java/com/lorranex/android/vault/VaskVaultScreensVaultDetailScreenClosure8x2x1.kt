/*
 * Turns openVaultItem into a (VaskVaultItem) -> Unit function object that holds every argument
 * except the item.
 */
package com.lorranex.android.vault

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskVaultItem

/** Opens a pinned item from the pinned strip, the same way a tap on its card opens it. */
internal class VaskVaultScreensVaultDetailScreenClosure8x2x1(
    private val store: VaskLocalDataStore,
    private val privateBrowserUrl: MutableState<String>,
    private val context: Context,
    private val audioPlayer: VaskAudioPlayer,
    private val errorRes: MutableState<Int?>,
    private val previewImageUri: MutableState<String?>,
) : (VaskVaultItem) -> Unit {
    /**
     * All items opened through one instance share the same browser-URL, error and preview-image
     * states.
     */
    override fun invoke(item: VaskVaultItem) {
        openVaultItem(store, privateBrowserUrl, context, audioPlayer, errorRes, previewImageUri, item)
    }
}
