/*
 * Binds one contact to a no-argument action. When invoked, it passes that contact, the local
 * store, both creation-in-progress flags and the onPicked callback to createChatForContact. The
 * flags are shared state, so the vault and group labels read the same instances this call
 * receives.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore

class VaskChatsScreenCreateChatDialogLambda0Closure4(
    private val contact: VaskContact,
    private val store: VaskLocalDataStore,
    private val creatingVault: MutableState<Boolean>,
    private val creatingGroup: MutableState<Boolean>,
    private val onPicked: (VaskContact) -> Unit,
) : () -> Unit {
    override fun invoke() {
        createChatForContact(
            contact = contact,
            store = store,
            creatingVault = creatingVault,
            creatingGroup = creatingGroup,
            onPicked = onPicked,
        )
    }
}
