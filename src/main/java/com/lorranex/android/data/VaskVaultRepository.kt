/*
 * Turns vault and item actions into backend JSON requests, each carrying the caller's token and a
 * path under vaults. List calls read the items array, while create and pin calls read a single
 * vault or item object. It keeps no state between calls.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import org.json.JSONArray
import org.json.JSONObject

class VaskVaultRepository(private val backendClient: VaskBackendClient) {
    fun fetchVaults(token: String): List<VaskVault> {
        val response = backendClient.authenticatedJson("vaults", "GET", token)
        // A missing items array yields an empty list rather than an error.
        return (response.optJSONArray("items") ?: JSONArray()).toVaults()
    }

    fun createVault(token: String, title: String): VaskVault? {
        val body = JSONObject().put("title", title)
        val response = backendClient.authenticatedJson("vaults", "POST", token, body)
        // If the response has no vault object, getJSONObject throws JSONException instead of
        // returning null.
        return response.getJSONObject("vault").toVaultOrNull()
    }

    fun fetchItems(token: String, vaultId: String): List<VaskVaultItem> {
        val response = backendClient.authenticatedJson("vaults/$vaultId/items", "GET", token)
        return (response.optJSONArray("items") ?: JSONArray()).toVaultItems()
    }

    fun createTextItem(token: String, vaultId: String, text: String): VaskVaultItem? {
        val body = JSONObject()
            .put("kind", "text")
            .put("text", text)
        val response = backendClient.authenticatedJson("vaults/$vaultId/items", "POST", token, body)
        return response.getJSONObject("item").toVaultItemOrNull()
    }

    fun setPinned(token: String, vaultId: String, itemId: String, pinned: Boolean): VaskVaultItem? {
        // Pin and unpin share one path, and the HTTP method picks the direction: POST when pinned
        // is true, DELETE when false.
        val response = backendClient.authenticatedJson("vaults/$vaultId/items/$itemId/pin", if (pinned) "POST" else "DELETE", token)
        return response.getJSONObject("item").toVaultItemOrNull()
    }

    /**
     * The response body is ignored, so callers learn nothing back from a successful delete.
     */
    fun deleteItem(token: String, vaultId: String, itemId: String) {
        backendClient.authenticatedJson("vaults/$vaultId/items/$itemId", "DELETE", token)
    }
}
