/*
 * Function object that forwards each contact to the contact controller's upsertContact; it holds
 * the controller, not the store.
 */
package com.lorranex.android.data

import com.lorranex.android.contacts.VaskContactController

internal class VaskLocalDataStoreChatControllerClosure2(
    private val controller: VaskContactController
) : (VaskContact) -> Unit {
    override fun invoke(contact: VaskContact) = controller.upsertContact(contact)
}
