/*
 * Talks to the backend's account, invite, profile and device endpoints for the Android client.
 * Invite validation, activation, account creation and sign-in post JSON over a raw
 * HttpURLConnection built from apiBaseUrl. Every other call goes through backendClient and takes a
 * session token. validateInvite returns the registration token that createAccount sends, and
 * postAuth wraps sign-up and sign-in replies in VaskAuthResponse without throwing on error
 * statuses.
 */
package com.lorranex.android.data

import android.os.Build
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskHttpException
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * apiBaseUrl is invoked on every request, so a changed backend URL applies to the next call.
 */
class VaskAuthRepository(
    private val backendClient: VaskBackendClient,
    private val apiBaseUrl: () -> String,
) {
    /**
     * Returns true only for a 2xx status. A blank base URL returns false without touching the
     * network, while connection failures surface as exceptions from responseCode.
     */
    fun checkHealth(): Boolean {
        val baseUrl = apiBaseUrl().trim()
        if (baseUrl.isBlank()) return false
        // Trailing slashes are stripped first, so a base ending in "/" still yields a single slash
        // before health.
        val connection = (URL("${baseUrl.trimEnd('/')}/health").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
        }
        val status = connection.responseCode
        return status in 200..299
    }

    /**
     * Sends camelCase field names, unlike createAccount, and registers this device's public key in
     * the same request.
     */
    fun activate(inviteCode: String, displayName: String, deviceKeyPair: DeviceKeyPair): VaskAuthResponse {
        val body = JSONObject()
            .put("inviteCode", inviteCode)
            .put("displayName", displayName)
            .put("platform", "android")
            .put("deviceName", Build.MODEL)
            .put("publicIdentityKey", deviceKeyPair.publicIdentityKey)
            .put("keyAlgorithm", deviceKeyPair.keyAlgorithm)
            .put("keyVersion", deviceKeyPair.keyVersion)
        return postAuth("auth/activate", body)
    }

    /**
     * On a non-2xx status it throws VaskHttpException with the server's message. A 2xx reply
     * without a non-empty registration_token also throws, with that 2xx status.
     */
    fun validateInvite(inviteCode: String): String {
        val body = JSONObject().put("code", inviteCode)
        val response = postAuthRaw("invites/validate", body)
        // optInt returns 0 when _status is absent, and 0 falls outside 200..299.
        val code = response.optInt("_status")
        if (code !in 200..299) {
            val errorCode = response.optJSONObject("error")?.optString("code")
            // If the error object exists but has no message, optString yields an empty string, so
            // the default applies only when error itself is missing.
            val message = response.optJSONObject("error")?.optString("message") ?: "Invalid invite code"
            throw VaskHttpException(code, message, "invites/validate")
        }
        return response.optString("registration_token").takeIf { it.isNotEmpty() }
            ?: throw VaskHttpException(code, "Missing registration token", "invites/validate")
    }

    /**
     * Works like postAuth but returns the whole parsed body with the status added, so callers can
     * read any field.
     */
    private fun postAuthRaw(path: String, body: JSONObject): JSONObject {
        val baseUrl = apiBaseUrl().trim()
        if (baseUrl.isBlank()) throw IllegalStateException("Missing Vask backend URL")
        val connection = (URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            // The body is written before responseCode is read, and reading responseCode completes
            // the exchange.
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Error bodies come from errorStream. If that stream is null, the text is empty and an
        // empty object results.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A non-blank body that is not a JSON object makes JSONObject throw JSONException.
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // The HTTP status travels with the parsed body to the caller
        json.put("_status", status)
        return json
    }

    fun createAccount(
        registrationToken: String, username: String, password: String, displayName: String,
        deviceKeyPair: DeviceKeyPair,
    ): VaskAuthResponse {
        // This endpoint takes snake_case keys, unlike the camelCase bodies of activate and
        // authenticate.
        val body = JSONObject()
            .put("registration_token", registrationToken)
            .put("username", username)
            .put("password", password)
            .put("display_name", displayName)
            .put("platform", "android")
            .put("device_name", Build.MODEL)
            .put("public_identity_key", deviceKeyPair.publicIdentityKey)
            .put("key_algorithm", deviceKeyPair.keyAlgorithm)
            .put("key_version", deviceKeyPair.keyVersion)
        return postAuth("accounts", body)
    }

    /**
     * The caller chooses the endpoint path, and the same handle, password and device-key body is
     * posted to it.
     */
    fun authenticate(
        path: String,
        handle: String,
        password: String,
        displayName: String?,
        deviceKeyPair: DeviceKeyPair,
    ): VaskAuthResponse {
        val body = JSONObject()
            .put("handle", handle)
            .put("password", password)
            .put("platform", "android")
            .put("deviceName", Build.MODEL)
            .put("publicIdentityKey", deviceKeyPair.publicIdentityKey)
            .put("keyAlgorithm", deviceKeyPair.keyAlgorithm)
            .put("keyVersion", deviceKeyPair.keyVersion)
        // A null displayName leaves the key out entirely instead of sending a JSON null.
        if (displayName != null) body.put("displayName", displayName)
        return postAuth(path, body)
    }

    /**
     * getJSONObject throws JSONException if the envelope lacks a user object.
     */
    fun fetchMe(token: String): JSONObject {
        val envelope = backendClient.authenticatedJson(
            path = "",
            method = "GET",
            token = token,
        )
        return envelope.getJSONObject("user")
    }

    fun updateProfile(token: String, displayName: String): JSONObject {
        val envelope = backendClient.authenticatedJson(
            path = "",
            method = "PATCH",
            token = token,
            body = JSONObject().put("displayName", displayName.trim().ifBlank { "Vask" }),
        )
        return envelope.getJSONObject("user")
    }

    fun fetchNodePreference(token: String): String {
        val envelope =
            backendClient.authenticatedJson(
                path = "me/node-preference",
                method = "GET",
                token = token,
            )
        // A reply without nodePreference is read as "auto".
        return envelope.optString("nodePreference", "auto")
    }

    fun saveNodePreference(token: String, preference: String): String {
        val envelope =
            backendClient.authenticatedJson(
                path = "me/node-preference",
                method = "PUT",
                token = token,
                body = JSONObject().put("nodePreference", preference),
            )
        // Returns the server's echoed value, which can differ from preference, and falls back to
        // "auto" if it is absent.
        return envelope.optString("nodePreference", "auto")
    }

    fun uploadProfileAvatar(token: String, file: File): JSONObject {
        val envelope = backendClient.uploadProfileAvatar(token = token, file = file)
        return envelope.getJSONObject("user")
    }

    fun logout(token: String) {
        // The reply envelope is discarded.
        backendClient.authenticatedJson("auth/logout", method = "POST", token = token)
    }

    /**
     * Returns the raw envelope rather than unwrapping a nested object like the other authenticated
     * calls.
     */
    fun upsertPushToken(token: String, fcmToken: String): JSONObject =
        backendClient.authenticatedJson(
            path = "devices/push-token",
            method = "PUT",
            token = token,
            body =
                JSONObject()
                    .put("provider", "")
                    .put("token", fcmToken),
        )

    fun deletePushToken(token: String) {
        backendClient.authenticatedJson("devices/push-token", method = "DELETE", token = token)
    }

    fun registerDeviceKey(token: String, keyPair: DeviceKeyPair): JSONObject {
        val envelope = backendClient.authenticatedJson(
            path = "devices/keys",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("publicIdentityKey", keyPair.publicIdentityKey)
                .put("keyAlgorithm", keyPair.keyAlgorithm)
                .put("keyVersion", keyPair.keyVersion),
        )
        // Throws JSONException if the reply has no device object.
        return envelope.getJSONObject("device")
    }

    fun fetchCurrentDevice(token: String): JSONObject {
        val envelope = backendClient.authenticatedJson("devices/keys/me", method = "GET", token = token)
        return envelope.getJSONObject("device")
    }

    fun fetchDeviceKeys(token: String, chatId: String): List<DevicePublicKey> {
        val envelope = backendClient.authenticatedJson("chats/$chatId/device-keys", method = "GET", token = token)
        // A missing items array is treated as empty.
        return (envelope.optJSONArray("items") ?: JSONArray()).toListNotNull { it.toDevicePublicKeyOrNull() }
    }

    /**
     * Non-2xx statuses do not throw here. They are returned in statusCode, with fields read from
     * any error body, so callers must check statusCode before trusting sessionToken.
     */
    private fun postAuth(path: String, body: JSONObject): VaskAuthResponse {
        val baseUrl = apiBaseUrl().trim()
        if (baseUrl.isBlank()) throw IllegalStateException("Missing Vask backend URL")
        val connection = (URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // A missing stream or a blank body leaves every field null.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        return VaskAuthResponse(
            statusCode = status,
            sessionToken = json.optString("sessionToken").takeIf { it.isNotBlank() },
            user = json.optJSONObject("user"),
            device = json.optJSONObject("device"),
        )
    }
}
