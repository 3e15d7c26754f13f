/*
 * Grid cell that shows a tile labelled with the select-from-gallery and photos-and-files strings,
 * wired to the gallery picker callback.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.lorranex.android.R

internal class VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x5(
    private val onGalleryPicker: Function0<Unit>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope) {
        VaskAttachmentPermissionTile(R.string.select_from_gallery, R.string.photos_and_files, onGalleryPicker)
    }

}
