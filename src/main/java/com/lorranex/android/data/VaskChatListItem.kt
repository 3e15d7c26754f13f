/*
 * Wraps direct chats, group chats and vaults in one sealed type, so a chat list can show any of
 * them through the same id, title, subtitle and update time. Each subclass sets these fields once,
 * when it is built, from the object it wraps.
 */
package com.lorranex.android.data

sealed class VaskChatListItem {
    abstract val id: String
    abstract val title: String
    abstract val subtitle: String?
    abstract val updatedAt: String

    data class Direct(
        val chat: VaskChat,
        val contact: VaskContact,
        val lastMessage: VaskMessage?,
        val unreadCount: Int = 0,
        val lastCall: VaskVoiceCall? = null,
        val missedCallCount: Int = 0,
        val isMuted: Boolean = false
    ) : VaskChatListItem() {
        override val id: String = chat.id
        /**
         * News bot contacts show a localized name instead of their stored display name.
         */
        override val title: String = if (contact.isNewsBotContact) {
            contact.localizedNewsBotName()
        } else {
            contact.displayName
        }
        /**
         * Stays null when the chat has no last message.
         */
        override val subtitle: String? = lastMessage?.previewText()
        /**
         * The last message's creation time takes precedence; the chat's own update time is used
         * only when there is no message.
         */
        override val updatedAt: String = lastMessage?.createdAt ?: chat.updatedAt
    }

    data class Group(val group: VaskGroupChat) : VaskChatListItem() {
        override val id: String = group.id
        override val title: String = group.title
        override val subtitle: String? = group.subtitle
        override val updatedAt: String = group.updatedAt
    }

    data class Vault(val vault: VaskVault) : VaskChatListItem() {
        override val id: String = vault.id
        override val title: String = vault.title
        override val subtitle: String? = vault.latestPreview
        override val updatedAt: String = vault.updatedAt
    }
}
