package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

/**
 * Label for the add-members button. While a request is in flight it shows a loading text instead
 * of the action text.
 */
internal class AddMembersButtonLabel(private val addingMembers: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The label reads addingMembers.value during composition. That read makes the label
        // recompose when the flag flips.
        Text(stringResource(if (addingMembers.value) R.string.loading else R.string.add_members))
    }
}
