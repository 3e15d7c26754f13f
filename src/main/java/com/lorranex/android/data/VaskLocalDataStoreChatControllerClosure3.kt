/*
 * Function object that takes a session token and a contact list and passes both, in that order, to
 * the contact controller's downloadContactAvatars.
 */
package com.lorranex.android.data

import com.lorranex.android.contacts.VaskContactController

internal class VaskLocalDataStoreChatControllerClosure3(
    private val controller: VaskContactController
) : (String, List<VaskContact>) -> Unit {
    override fun invoke(sessionToken: String, contacts: List<VaskContact>) =
        controller.downloadContactAvatars(sessionToken, contacts)
}
