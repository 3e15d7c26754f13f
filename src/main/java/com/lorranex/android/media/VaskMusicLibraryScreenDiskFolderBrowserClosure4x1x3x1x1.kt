/*
 * Click handler that, when invoked, passes the captured disk item's path to onOpenDir.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexMusicRepository

internal class VaskMusicLibraryScreenDiskFolderBrowserClosure4x1x3x1x1(
    private val onOpenDir: (String) -> Unit,
    private val item: YandexMusicRepository.DiskItem
) : () -> Unit {
    override fun invoke() = onOpenDir(item.path)
}
