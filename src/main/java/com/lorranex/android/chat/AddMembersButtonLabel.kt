package com.lorranex.android.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.lorranex.android.R

/**
 * Label for the add-members button. While a request is in flight it shows a loading text instead
 * of the action text.
 */
internal class AddMembersButtonLabel(private val addingMembers: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips recomposition when the changed bits show no change and the composer allows
        // skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(2070344191, changed, -1, "com.lorranex.android.chat.GroupDetailScreen.<anonymous>.<anonymous> (GroupDetailScreen.kt:659)")
            // The label reads addingMembers.value during composition. That read makes the label
            // recompose when the flag flips.
            Text(stringResource(if (addingMembers.value) R.string.loading else R.string.add_members, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
