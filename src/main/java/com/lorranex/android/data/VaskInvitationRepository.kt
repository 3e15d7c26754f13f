/*
 * Turns the backend's invites endpoints into create, list and revoke calls, mapping the JSON
 * replies into VaskInvitation values. Each call hands the caller's token to authenticatedJson. The
 * repository keeps no state of its own, so the calls need no set order.
 */
package com.lorranex.android.data

import com.lorranex.android.network.VaskBackendClient
import org.json.JSONArray
import org.json.JSONObject

class VaskInvitationRepository(
    private val backendClient: VaskBackendClient
) {
    fun createInvite(token: String, expiresInHours: Int): VaskInvitation {
        val body = JSONObject().put("expires_in_hours", expiresInHours)
        val response = backendClient.authenticatedJson("invites", method = "POST", token = token, body = body)
        // createdAt is not read from this response and stays empty. A missing or empty code
        // becomes null through ifEmpty.
        return VaskInvitation(
            id = response.optString("id"),
            status = response.optString("status"),
            createdAt = "",
            expiresAt = response.optString("expires_at"),
            code = response.optString("code").ifEmpty { null }
        )
    }

    fun listInvites(token: String): List<VaskInvitation> {
        val response = backendClient.authenticatedJson("invites", method = "GET", token = token)
        // A reply with no items array yields an empty list rather than failing.
        val items = response.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects are skipped silently.
                val item = items.optJSONObject(i) ?: continue
                // With no invited_user, all three invitee fields stay null. Empty strings inside
                // it also map to null.
                val invitedUser = item.optJSONObject("invited_user")
                add(
                    VaskInvitation(
                        id = item.optString("id"),
                        status = item.optString("status"),
                        createdAt = item.optString("created_at"),
                        expiresAt = item.optString("expires_at"),
                        usedAt = item.optNullableString("used_at"),
                        invitedHandle = invitedUser?.optString("handle")?.takeIf { it.isNotEmpty() },
                        invitedDisplayName = invitedUser?.optString("display_name")?.takeIf { it.isNotEmpty() },
                        invitedVaskId = invitedUser?.optString("vask_id")?.takeIf { it.isNotEmpty() }
                    )
                )
            }
        }
    }

    fun revokeInvite(token: String, inviteId: String) {
        // Sends an empty JSON body and discards the reply.
        backendClient.authenticatedJson("invites/$inviteId/revoke", method = "POST", token = token, body = JSONObject())
    }
}
