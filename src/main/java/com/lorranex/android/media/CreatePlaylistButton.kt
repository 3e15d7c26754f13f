package com.lorranex.android.media

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore

private class CreatePlaylistButton(
    private val store: VaskLocalDataStore,
    private val newTitleState: MutableState<String>,
    private val showCreateState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Renders the confirm button of the create-playlist dialog.
     */
    @Composable override fun invoke() {
        TextButton(
            onClick = {
                val t = newTitleState.value.trim()
                if (t.isNotEmpty()) store.createPlaylist(t)
                showCreateState.value = false
            },
            content = `ComposableSingletons$VaskPlaylistsScreenKt`.`lambda-3`,
        )
    }
}
