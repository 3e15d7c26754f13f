package com.lorranex.android.call

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm button of the invite picker: adds the chosen contacts to the live ad-hoc room.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x10(
    private val callController: VaskGroupCallController,
    private val context: Context,
    private val inviteSelected: MutableState<Set<String>>,
    private val inviteInProgress: MutableState<Boolean>,
    private val showInviteSheet: MutableState<Boolean>,
    private val reportMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val chosen = inviteSelected.value
        TextButton(
            enabled = chosen.isNotEmpty() && !inviteInProgress.value,
            onClick = {
                val call = callController.activeCall ?: run {
                    showInviteSheet.value = false
                    return@TextButton
                }
                inviteInProgress.value = true
                callController.inviteToCall(call.id, chosen.toList()) { error ->
                    inviteInProgress.value = false
                    if (error == null) {
                        showInviteSheet.value = false
                        inviteSelected.value = emptySet()
                        reportMessage.value = if (chosen.size == 1) "1 person invited" else "${chosen.size} people invited"
                    } else {
                        reportMessage.value = "Invite failed: $error"
                    }
                }
            },
        ) {
            Text(if (inviteInProgress.value) "Inviting…" else "Invite")
        }
    }
}
