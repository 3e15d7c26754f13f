/*
 * Reads and adds contacts through authenticated JSON calls on the backend client's contacts path,
 * turning replies into contact objects.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import org.json.JSONObject

class VaskContactRepository(private val backendClient: VaskBackendClient) {
    fun fetchContacts(token: String): List<VaskContact> {
        val response = backendClient.authenticatedJson("contacts", "GET", token)
        return response.optJSONArray("items").toContacts()
    }

    fun addContact(token: String, lookup: String): VaskContact? {
        val body = JSONObject().put("lookup", lookup)
        val response = backendClient.authenticatedJson("contacts", "POST", token, body)
        // getJSONObject throws JSONException when the reply has no contact object, so that case
        // fails instead of returning null.
        return response.getJSONObject("contact").toContactOrNull()
    }
}
