package com.lorranex.android.chat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Dismiss button of the add-members dialog. It only hides the dialog. The selection and any error
 * are left as they are.
 */
internal class AddMembersCancelButton(private val showAddMembersDialog: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(1751391505, changed, -1, "com.lorranex.android.chat.GroupDetailScreen.<anonymous> (GroupDetailScreen.kt:663)")
            composer.startReplaceGroup(-1335397944)
            val showAddMembersDialog2 = showAddMembersDialog
            var rememberedValue = composer.rememberedValue()
            // The handler captures nothing but the dialog state holder, so it is created once and
            // never rebuilt.
            if (rememberedValue === Composer.Empty) {
                val onClick = {
                    showAddMembersDialog2.value = false
                }
                composer.updateRememberedValue(onClick)
                rememberedValue = onClick
            }
            val onClick2 = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // The cancel button stays enabled during a pending add. Closing the dialog does not
            // cancel that request, and its callback still clears the busy flag.
            TextButton(onClick2, null, false, null, null, null, null, null, null, `ComposableSingletons$GroupDetailScreenKt`.INSTANCE.`getLambda_27$app_release`(), composer, 805306374, 510)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
