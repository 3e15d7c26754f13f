/*
 * Grid cell that shows a permission tile with the allow-gallery-access and photos-and-files
 * strings, with onRequestMediaPermission as its action.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.lorranex.android.R

internal class VaskAttachmentSheetVaskGalleryAttachmentPaneClosure1x1x1x2(
    private val onRequestMediaPermission: Function0<Unit>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope) {
        VaskAttachmentPermissionTile(R.string.allow_gallery_access, R.string.photos_and_files, onRequestMediaPermission)
    }

}
