/*
 * Renders two settings rows in a column for attaching media: one opens the system visual media
 * picker limited to images, the other limited to videos. The launchers and both URI states come
 * from the caller. This code only launches pickers and reads the URIs to choose each row's title.
 * It never writes the URIs itself.
 */
package com.lorranex.android.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.SettingsRow

internal class VaskSettingsDetailScreensHelpScreenClosure1x2(private val pickScreenshot: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val pickVideo: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val screenshotUri: MutableState<Uri?>, private val videoUri: MutableState<Uri?>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The title changes from add_screenshot to screenshot_attached once screenshotUri is
        // non-null; tapping again relaunches the picker rather than clearing the attachment.
        SettingsRow(icon = Icons.Filled.Image, title = if (screenshotUri.value == null) R.string.add_screenshot else R.string.screenshot_attached, onClick = {
            pickScreenshot.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        })
        HorizontalDivider(color = VaskColors.separator)
        // Same pattern for video, independent of the screenshot state, so both attachments can be
        // shown as attached at once.
        SettingsRow(icon = Icons.Filled.Videocam, title = if (videoUri.value == null) R.string.add_video else R.string.video_attached, onClick = {
            pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        })
    }
}
