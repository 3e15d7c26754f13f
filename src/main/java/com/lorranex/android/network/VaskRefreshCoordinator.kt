/*
 * Runs the session refresh on the caller's thread first, then starts the contacts, chats, vaults
 * and calls refreshes each on a new thread without waiting for them.
 */
package com.lorranex.android.network

class VaskRefreshCoordinator(
    private val refreshSession: () -> Unit,
    private val refreshContacts: () -> Unit,
    private val refreshChats: () -> Unit,
    private val refreshVaults: () -> Unit,
    private val refreshCalls: () -> Unit,
) {
    fun refreshCore() {
        refreshSession()
        Thread { refreshContacts() }.start()
        Thread { refreshChats() }.start()
        Thread { refreshVaults() }.start()
        Thread { refreshCalls() }.start()
    }
}
