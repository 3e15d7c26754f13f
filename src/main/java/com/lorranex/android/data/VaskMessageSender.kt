/*
 * Marks whether a message came from the current user or a contact.
 */
package com.lorranex.android.data

enum class VaskMessageSender {
    Me,
    Contact,
}
