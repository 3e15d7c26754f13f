/*
 * Shows the top of the profile form: a centered avatar built from the current name and avatar URI,
 * with a button below it that opens the system photo picker. The picker launcher and both state
 * holders come from the caller. This code only reads the name and URI and starts the picker; it
 * never writes to either state itself.
 */
package com.lorranex.android.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorranex.android.R
import com.lorranex.android.ui.VaskAvatar

internal class VaskSettingsScreensEditProfileScreenClosure1x1(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val name: MutableState<String>,
    private val avatarUri: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        FormSection: ColumnScope,
    ) {
        // Full width plus horizontal centering keeps the avatar and the button centred across the
        // form, whatever alignment the enclosing column uses.
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading name.value and avatarUri.value during composition makes this block recompose
            // when either MutableState changes, so the avatar follows edits to the name or a newly
            // stored URI.
            VaskAvatar(
                name.value,
                avatarUri.value,
                104.dp,
            )
            TextButton(
                onClick = {
                    picker.launch(
                        PickVisualMediaRequest(
                            mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
                content = { Text(stringResource(R.string.change_photo)) },
            )
        }
    }
}
