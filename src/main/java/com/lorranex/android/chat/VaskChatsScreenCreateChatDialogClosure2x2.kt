/*
 * Renders the text of one composable row. While isCreatingVault reports true for the shared state,
 * the row shows the loading string; otherwise it shows the create-private-vault label. The text is
 * re-read whenever that state changes during recomposition.
 */
package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

internal class VaskChatsScreenCreateChatDialogClosure2x2(
    private val creatingVault: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            stringResource(
                if (isCreatingVault(creatingVault)) {
                    R.string.loading
                } else {
                    R.string.create_private_vault
                },
            ),
        )
    }
}
