/*
 * Wraps the backend's admin VPN key endpoints: each method sends one authenticated JSON request
 * with the caller's token. list turns the reply's "items" object, keyed by key code, into
 * VaskVpnKey values through parse, and create reads the new key from its reply. The other calls
 * send the key code in a "key" field and ignore the reply.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import org.json.JSONArray
import org.json.JSONObject

class VaskVpnKeysRepository(
    private val backendClient: VaskBackendClient,
) {
    fun list(token: String): List<VaskVpnKey> {
        val payload = backendClient.authenticatedJson("admin/vpn-keys", "GET", token = token)
        // A missing "items" object yields an empty list, and entries that are not JSON objects are
        // skipped.
        val items = payload.optJSONObject("items") ?: JSONObject()
        return items.keys().asSequence().mapNotNull { code ->
            items.optJSONObject(code)?.let { parse(code, it) }
        }.toList()
    }

    fun create(token: String, name: String, regions: List<String>, days: Int): String {
        val body = JSONObject()
            .put("name", name)
            .put("regions", JSONArray(regions))
            .put("days", days)
        // Returns the reply's "key" string, or an empty string when that field is absent.
        return backendClient.authenticatedJson("admin/vpn-keys", "POST", token = token, body = body).optString("key")
    }

    fun revoke(token: String, code: String) {
        backendClient.authenticatedJson("admin/vpn-keys/revoke", "POST", token = token, body = JSONObject().put("key", code))
    }

    fun extend(token: String, code: String, days: Int) {
        backendClient.authenticatedJson("admin/vpn-keys/extend", "POST", token = token, body = JSONObject().put("key", code).put("days", days))
    }

    fun unbind(token: String, code: String, device: String) {
        backendClient.authenticatedJson("admin/vpn-keys/unbind", "POST", token = token, body = JSONObject().put("key", code).put("device", device))
    }

    /**
     * Fills gaps with defaults: missing regions or devices become empty lists, an empty name,
     * label or lastSeen becomes null, and maxDevices defaults to 2.
     */
    private fun parse(code: String, key: JSONObject): VaskVpnKey {
        val regionsArr = key.optJSONArray("regions")
        val regions = if (regionsArr != null) (0 until regionsArr.length()).map { regionsArr.optString(it) } else emptyList()
        val devicesArr = key.optJSONArray("devices")
        val devices = if (devicesArr != null) {
            (0 until devicesArr.length()).mapNotNull { idx ->
                devicesArr.optJSONObject(idx)?.let { d ->
                    VaskVpnDevice(id = d.optString("id"), label = d.optString("label").takeIf { it.isNotEmpty() })
                }
            }
        } else emptyList()
        return VaskVpnKey(
            code = code,
            name = key.optString("name").takeIf { it.isNotEmpty() },
            regions = regions,
            revoked = key.optBoolean("revoked", false),
            expired = key.optBoolean("expired", false),
            devices = devices,
            maxDevices = key.optInt("maxDevices", 2),
            lastSeen = key.optString("lastSeen").takeIf { it.isNotEmpty() },
            daysLeft = if (key.has("daysLeft") && !key.isNull("daysLeft")) key.optInt("daysLeft") else null,
        )
    }
}
