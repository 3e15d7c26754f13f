/*
 * Lists and opens chats through the authenticated backend client and turns the JSON replies into
 * chat and contact models. Listing walks an items array and takes a chat and an optional nested
 * contact from each entry.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import org.json.JSONArray
import org.json.JSONObject

class VaskChatRepository(private val backendClient: VaskBackendClient) {

    fun fetchChats(token: String): VaskChatSync {
        val payload = backendClient.authenticatedJson(path = "chats", method = "GET", token = token)
        // If the reply has no items array, the result is two empty lists rather than an error.
        val items = payload.optJSONArray("items") ?: JSONArray()
        val chats = mutableListOf<VaskChat>()
        val contacts = mutableListOf<VaskContact>()

        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            // Entries that do not parse as a chat are skipped, while contacts are collected
            // separately, so the two lists can differ in length.
            item.toChatOrNull()?.let(chats::add)
            item.optJSONObject("contact")?.toContactOrNull()?.let(contacts::add)
        }

        return VaskChatSync(chats = chats, contacts = contacts)
    }

    fun openChat(token: String, contactId: String): VaskChat? {
        val payload = backendClient.authenticatedJson(
            path = "chats",
            method = "POST",
            token = token,
            body = JSONObject().put("contactId", contactId)
        )
        // getJSONObject throws a JSONException when the reply has no chat object.
        return payload.getJSONObject("chat").toChatOrNull()
    }
}
