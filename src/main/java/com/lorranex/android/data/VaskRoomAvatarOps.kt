/*
 * Fills roomAvatarLocalUris with local avatar URIs for a group call's participants other than the
 * current user. For each one it tries a matching contact's avatar first, then the avatar cache,
 * and only then a background download. Download results are applied on mainHandler.
 */
package com.lorranex.android.data

fun VaskLocalDataStore.ensureRoomParticipantAvatars(call: VaskGroupCall?) {
    val selfId = profile.value.id
    call?.participants.orEmpty().forEach { p ->
        val uid = p.userId ?: return@forEach
        if (uid == selfId || roomAvatarLocalUris.containsKey(uid)) return@forEach
        val user = p.user ?: return@forEach
        val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() } ?: return@forEach
        contacts.find { it.targetUserId == uid }?.avatarLocalUri?.let {
            roomAvatarLocalUris[uid] = it
            return@forEach
        }
        avatarCache.cachedUserAvatarUri(uid, avatarUrl)?.let {
            roomAvatarLocalUris[uid] = it
            return@forEach
        }
        // Without a session no further downloads are possible
        val token = sessionToken() ?: return
        // add returns false while a download for this user is pending or has succeeded. A failed
        // download removes the entry, so a later call retries it.
        if (roomAvatarAttempts.add(uid)) {
            Thread {
                val local = avatarCache.downloadUserAvatar(token, uid, avatarUrl)
                mainHandler.post {
                    if (local != null) {
                        roomAvatarLocalUris[uid] = local
                    } else {
                        roomAvatarAttempts.remove(uid)
                    }
                }
            }.start()
        }
    }
}
