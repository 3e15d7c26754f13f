package com.lorranex.android

import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore
import kotlinx.coroutines.CoroutineScope

/** A group room opened for a group the local list doesn't hold yet: the groups are reloaded. */
internal fun MainActivityVaskAndroidAppClosure17x1x2x17x1(
    group: VaskGroupChat?,
    store: VaskLocalDataStore,
): suspend CoroutineScope.() -> Unit = {
    if (group == null) store.groupChatController.loadGroupsRemote(force = true)
}
