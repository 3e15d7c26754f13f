package com.lorranex.android.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

/**
 * Dismiss button of the add-members dialog. It only hides the dialog. The selection and any error
 * are left as they are.
 */
internal class AddMembersCancelButton(private val showAddMembersDialog: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler captures nothing but the dialog state holder, so it is created once and
        // never rebuilt.
        val onClick2: () -> Unit = remember {
            {
                showAddMembersDialog.value = false
            }
        }
        // The cancel button stays enabled during a pending add. Closing the dialog does not
        // cancel that request, and its callback still clears the busy flag.
        TextButton(onClick = onClick2) { Text(stringResource(R.string.cancel)) }
    }
}
