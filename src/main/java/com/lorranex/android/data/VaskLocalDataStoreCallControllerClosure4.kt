/*
 * Function object that sends a payload string through the realtime client rather than the store
 * and returns send's Boolean result unchanged.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskRealtimeClient

internal class VaskLocalDataStoreCallControllerClosure4(
    private val client: VaskRealtimeClient
) : (String) -> Boolean {
    override fun invoke(payload: String): Boolean = client.send(payload)
}
