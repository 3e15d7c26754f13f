/*
 * Draws a text button that creates a playlist from the shared title state and then lowers the
 * shared show flag.
 */
package com.lorranex.android.media

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore

private class CreatePlaylistButton(
    private val store: VaskLocalDataStore,
    private val newTitleState: MutableState<String>,
    private val showCreateState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The title is trimmed first, so a blank or whitespace-only title creates nothing, but the
        // show flag is cleared either way.
        TextButton(
            onClick = {
                val t = newTitleState.value.trim()
                if (t.isNotEmpty()) store.createPlaylist(t)
                showCreateState.value = false
            },
            content = { Text(stringResource(R.string.create_playlist)) },
        )
    }
}
