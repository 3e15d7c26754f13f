/*
 * Holds the chats and contacts gathered from one fetch of the chat list.
 */
package com.lorranex.android.data

data class VaskChatSync(
    val chats: List<VaskChat>,
    val contacts: List<VaskContact>
)
