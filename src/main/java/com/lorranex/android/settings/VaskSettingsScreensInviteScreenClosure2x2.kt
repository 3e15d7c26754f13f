/*
 * Implements the create-invite card as a composable function object over state holders owned by
 * the invite screen. The chips write selectedExpiry. The button starts a worker thread that reads
 * selectedExpiry, creates the invite through the store's invitation repository, and reports back
 * through loading, error and newCode, which this card and the screen read. The button stays
 * disabled while loading is true.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore

/**
 * The create-invite card: a choice of how many hours the code stays valid and a button that
 * creates it on a background thread, shows the new code and reloads the list.
 */
internal class VaskSettingsScreensInviteScreenClosure2x2(
    private val token: String?,
    private val store: VaskLocalDataStore,
    private val loadInvites: () -> Unit,
    private val selectedExpiry: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val newCode: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The choices are one day, three days and one week, in hours, and the chosen number is
            // sent as is. If the holder starts at any other value, no chip shows as selected until
            // one is tapped.
            listOf(24, 72, 168).forEach { hours ->
                FilterChip(
                    selected = selectedExpiry.value == hours,
                    onClick = { selectedExpiry.value = hours },
                    label = { Text("$hours h") },
                )
            }
        }
        Button(
            onClick = {
                // With no session token nothing is sent.
                val sessionToken = token ?: return@Button
                Thread {
                    // Clearing the error before the call hides a previous failure while this
                    // request runs.
                    loading.value = true
                    error.value = null
                    // selectedExpiry is read when the thread runs, not at the moment of the tap.
                    runCatching { store.invitationRepository.createInvite(sessionToken, selectedExpiry.value) }
                        .onSuccess { newCode.value = it.code; loadInvites() }
                        .onFailure { t -> error.value = "Invites Error: ${t.javaClass.simpleName} — ${t.message ?: "unknown"}" }
                    // Reached after both success and failure, so the button is enabled again
                    // either way.
                    loading.value = false
                }.start()
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label while loading, so the button keeps its size and
            // place.
            if (loading.value) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.create_invite))
            }
        }
    }
}
