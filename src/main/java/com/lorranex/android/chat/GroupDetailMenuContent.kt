/*
 * Draws the label of the group menu's last item by comparing the group's creator id with the
 * signed-in profile id. It yields a red delete label for the creator and a red leave label for
 * everyone else.
 */
package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors

/**
 * Label of the last group menu item: the group's creator deletes the group, anyone else leaves
 * it. The same creator check decides what the item's click does.
 */
internal class GroupDetailMenuContent(
    private val liveGroup: VaskGroupChat,
    private val store: VaskLocalDataStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Evaluated on each invocation, so a profile or creator change that reaches this
        // composable switches the label. The screen's canManage test uses the same creator
        // comparison.
        val isCreator = liveGroup.createdBy == store.profile.value.id
        Text(
            stringResource(if (isCreator) R.string.delete_group else R.string.leave_group),
            color = VaskColors.destructiveRed,
        )
    }
}
