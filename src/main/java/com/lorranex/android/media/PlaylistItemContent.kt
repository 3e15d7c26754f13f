/*
 * Draws the playlist row at a given lazy-list index and wires up its tap, rename and delete
 * actions. A tap passes the playlist id to navigation, and delete sends that id to the store.
 * Rename only sets shared state: it fills the title with the current one, records the id being
 * renamed, then raises the show flag.
 */
package com.lorranex.android.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskPlaylist

private class PlaylistItemContent(
    private val items: List<VaskPlaylist>,
    private val navigateToPlaylist: (String) -> Unit,
    private val store: VaskLocalDataStore,
    private val newTitleState: MutableState<String>,
    private val showCreateState: MutableState<Boolean>,
    private val renamingIdState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items, or the lookup throws.
     */
    @Composable override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Taken once per row, so the open, rename and delete callbacks act on this playlist's id.
        val p = items[index]
        PlaylistRow(
            playlist = p,
            onClick = { navigateToPlaylist(p.id) },
            onRename = {
                newTitleState.value = p.title
                renamingIdState.value = p.id
                showCreateState.value = true
            },
            onDelete = { store.deletePlaylist(p.id) },
        )
    }
}
