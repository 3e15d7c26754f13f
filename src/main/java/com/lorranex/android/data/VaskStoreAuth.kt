/*
 * Handles sign-in, registration, invite activation, session refresh and logout for
 * VaskLocalDataStore. Network calls run on a new background Thread, and state changes and
 * callbacks are posted to the main looper. A successful sign-in stores the session token through
 * VaskSecureTokenStore, then posts completeActivation to fill in the profile and device and start
 * realtime and push. Callers get a string resource id describing a failure, or null on success.
 */
package com.lorranex.android.data

import android.os.Handler
import com.lorranex.android.R
import com.lorranex.android.network.VaskHttpException

/**
 * Without a stored token, the reset and onComplete run at once on the caller's thread. With a
 * token, the local reset and onComplete still run on the main thread after both remote calls,
 * whether those calls succeed or fail.
 */
internal fun VaskLocalDataStore.logoutRemote(onComplete: () -> Unit = {}) {
    val token = sessionToken()
    if (token == null) {
        resetLocalSetup()
        onComplete()
        return
    }
    Thread {
        // Each remote call has its own runCatching, so a failed push-token deletion still lets the
        // logout request and the local reset go ahead.
        runCatching { authRepository.deletePushToken(token) }
        runCatching { authRepository.logout(token) }
        Handler(context.mainLooper).post {
            resetLocalSetup()
            onComplete()
        }
    }.start()
}

/**
 * In-memory state, the controllers and observable flags are cleared first, and then the persisted
 * device id, the token and the files.
 */
internal fun VaskLocalDataStore.resetLocalSetup() {
    disconnectRealtime()
    profile.value = VaskProfile()
    contactController.clear()
    callController.clear()
    chatController.clear()
    messageController.clear()
    vaultController.clear()
    activationComplete.value = false
    inviteCode.value = null
    currentDeviceId.value = null
    sessionTokenAvailable.value = false
    preferences.edit().remove("currentDeviceId").apply()
    VaskSecureTokenStore.clear(preferences)
    // Each file deletion is wrapped on its own, so one failure does not skip the rest of the
    // cleanup.
    runCatching { localPersistence.delete() }
    runCatching { avatarDir.deleteRecursively() }
    runCatching { audioDir.deleteRecursively() }
    // The directories are recreated empty, so later avatar or audio writes find them in place.
    avatarDir.mkdirs()
    audioDir.mkdirs()
}

internal fun VaskLocalDataStore.registerRemote(
    handle: String,
    password: String,
    displayName: String,
    avatarLocalUri: String?,
    onResult: (Int?) -> Unit,
) = authRemote("auth/register", handle, password, displayName, avatarLocalUri, onResult)

/**
 * Login sends no display name but passes the profile's current local avatar, which
 * uploadAvatarIfPresent can then send to the server.
 */
internal fun VaskLocalDataStore.loginRemote(
    handle: String,
    password: String,
    onResult: (Int?) -> Unit,
) = authRemote("auth/login", handle, password, null, profile.value.avatarLocalUri, onResult)

internal fun VaskLocalDataStore.authRemote(
    path: String,
    handle: String,
    password: String,
    displayName: String?,
    avatarLocalUri: String?,
    onResult: (Int?) -> Unit,
) {
    // A blank base URL fails synchronously on the caller's thread, before any key pair is loaded.
    if (backendApiBaseUrl().isBlank()) {
        onResult(R.string.server_unavailable)
        return
    }
    Thread {
        val result = runCatching {
            val keyPair = cryptoService.loadOrCreateDeviceKeyPair()
            val response = authRepository.authenticate(path, handle, password, displayName, keyPair)
            val statusCode = response.statusCode
            lastApiPath = "POST /$path"
            lastApiStatusCode = statusCode
            // For example, status 503 records "http_503" and maps to server_unavailable, while
            // status 204 reaches the success branch, where lastApiError is cleared.
            if (statusCode !in 200..299) {
                lastApiError = "http_$statusCode"
            }
            when {
                statusCode == 409 -> R.string.account_already_exists
                statusCode == 401 -> R.string.invalid_handle_or_password
                statusCode !in 200..299 -> R.string.server_unavailable
                else -> {
                    lastApiError = null
                    val nextSessionToken = response.sessionToken
                    val user = response.user
                    // A 2xx response without a non-blank token or a user is still treated as a
                    // failure.
                    if (nextSessionToken.isNullOrBlank() || user == null) {
                        lastApiError = "auth_response_missing_session_or_user"
                        R.string.server_unavailable
                    } else {
                        VaskSecureTokenStore.write(context, preferences, nextSessionToken)
                        sessionTokenAvailable.value = true
                        // Applies the server's preferred TURN region, if it names a known one.
                        runCatching {
                            val store = VaskLocalDataStore.getInstance(context)
                            val pref = store.backendClient().fetchNodePreference(nextSessionToken)
                            if (pref == "eu" || pref == "ru" || pref == "us") {
                                callController.autoTurnDebugForcedRegion = pref
                            }
                        }
                        val accountProfile = uploadAvatarIfPresent(nextSessionToken, user, avatarLocalUri)
                        // This post is queued on the main looper before the onResult post below,
                        // so activation state is already applied when the caller is notified. The
                        // display name falls back to the argument and then to the current profile.
                        Handler(context.mainLooper).post { completeActivation(
                            userId = accountProfile.optNullableString("id"),
                            inviteCode = null,
                            displayName = accountProfile.optString("displayName", displayName ?: profile.value.displayName),
                            avatarLocalUri = avatarLocalUri,
                            handle = accountProfile.optNullableString("handle"),
                            vaskId = accountProfile.optNullableString("vaskId"),
                            role = accountProfile.optString("role", "user"),
                            deviceId = response.device?.optNullableString("id"),
                            avatarUrl = accountProfile.optNullableString("avatarUrl"),
                        ) }
                        // Null signals success to onResult.
                        null
                    }
                }
            }
        }.getOrElse {
            // Any exception, such as a network or key-pair failure, is recorded by class name, and
            // lastApiStatusCode keeps its previous value.
            lastApiPath = "POST /$path"
            lastApiError = it::class.java.simpleName
            R.string.server_unavailable
        }
        Handler(context.mainLooper).post { onResult(result) }
    }.start()
}


/**
 * Profile fields are applied on the main thread, while the avatar download continues on the
 * background thread after that post is queued.
 */
internal fun VaskLocalDataStore.refreshRemoteSession(onResult: (Int?) -> Unit = {}) {
    val token = sessionToken()
    if (token == null) {
        onResult(R.string.session_expired)
        return
    }
    Thread {
        val result = runCatching {
            val json = authRepository.fetchMe(token)
            Handler(context.mainLooper).post {
                // The id, displayName and role keep their old values when absent, but a missing
                // handle, vaskId or avatarUrl becomes null.
                profile.value = profile.value.copy(
                    id = json.optString("id", profile.value.id),
                    displayName = json.optString("displayName", profile.value.displayName),
                    handle = json.optNullableString("handle"),
                    vaskId = json.optNullableString("vaskId"),
                    role = json.optString("role", profile.value.role),
                    avatarUrl = json.optNullableString("avatarUrl"),
                )
                activationComplete.value = true
                save()
                connectRealtimeIfNeeded()
                registerPushTokenIfAvailable()
            }
            // Logout deletes the local avatar cache, so the profile avatar is fetched again here.
            downloadProfileAvatarIfNeeded(token)
        }.fold(
            onSuccess = { null },
            onFailure = {
                if (it is VaskHttpException && it.statusCode == 401) {
                    // Only an HTTP 401 wipes local state, and the wipe is queued before onResult
                    // so the callback sees the cleared session. Other errors leave local data
                    // intact.
                    Handler(context.mainLooper).post { resetLocalSetup() }
                    R.string.session_expired
                } else {
                    R.string.server_unavailable
                }
            },
        )
        Handler(context.mainLooper).post { onResult(result) }
    }.start()
}

/**
 * This runs on the main thread in every caller shown here, because it writes observable state and
 * starts realtime.
 */
internal fun VaskLocalDataStore.completeActivation(
    userId: String?,
    inviteCode: String?,
    displayName: String,
    avatarLocalUri: String?,
    handle: String? = null,
    vaskId: String? = null,
    role: String = "user",
    deviceId: String? = null,
    avatarUrl: String? = null,
) {
    // For example, " AB12 " becomes "AB12", and a blank or null code becomes null.
    this.inviteCode.value = inviteCode?.trim()?.takeIf { it.isNotBlank() }
    // A missing or blank device id keeps the previously stored one instead of clearing it.
    if (!deviceId.isNullOrBlank()) {
        currentDeviceId.value = deviceId
        preferences.edit().putString("currentDeviceId", deviceId).apply()
    }
    activationComplete.value = true
    // A blank userId keeps the existing id, and a blank role falls back to "user".
    profile.value = profile.value.copy(
        id = userId?.takeIf(String::isNotBlank) ?: profile.value.id,
        handle = handle,
        vaskId = vaskId,
        role = role.ifBlank { "user" },
        avatarUrl = avatarUrl,
    )
    updateProfile(displayName = displayName, avatarLocalUri = avatarLocalUri)
    connectRealtimeIfNeeded()
    registerPushTokenIfAvailable()
}

internal fun VaskLocalDataStore.activateRemote(
    inviteCode: String,
    handle: String,
    password: String,
    displayName: String,
    avatarLocalUri: String?,
    onResult: (Int?) -> Unit,
) {
    Thread {
        val result = runCatching {
            val keyPair = cryptoService.loadOrCreateDeviceKeyPair()
            val validatedInvite = authRepository.validateInvite(inviteCode)
            // For example, " John.Doe! " becomes "john.doe": the string is trimmed, lowercased,
            // and every character other than a–z, 0–9, '.', '_' or '-' is removed.
            val normalizedHandle = handle
                .trim()
                .lowercase()
                .replace(Regex("[^a-z0-9._-]"), "")
            val response = authRepository.createAccount(validatedInvite, normalizedHandle, password, displayName, keyPair)
            // Both 401 and 403 from account creation are reported as a bad invite rather than a
            // server problem.
            if (response.statusCode == 401 || response.statusCode == 403) {
                R.string.invalid_invite_code
            } else if (response.statusCode !in 200..299) {
                R.string.server_unavailable
            } else {
                // A missing token or user ends the attempt with server_unavailable before anything
                // is stored.
                val nextSessionToken = response.sessionToken ?: return@runCatching R.string.server_unavailable
                val user = response.user ?: return@runCatching R.string.server_unavailable
                VaskSecureTokenStore.write(context, preferences, nextSessionToken)
                sessionTokenAvailable.value = true
                val accountProfile = uploadAvatarIfPresent(nextSessionToken, user, avatarLocalUri)
                Handler(context.mainLooper).post { completeActivation(
                    userId = accountProfile.optNullableString("id"),
                    inviteCode = inviteCode,
                    displayName = accountProfile.optString("displayName", displayName),
                    avatarLocalUri = avatarLocalUri,
                    handle = accountProfile.optNullableString("handle"),
                    vaskId = accountProfile.optNullableString("vaskId"),
                    role = accountProfile.optString("role", "user"),
                    deviceId = response.device?.optNullableString("id"),
                    avatarUrl = accountProfile.optNullableString("avatarUrl"),
                ) }
                null
            }
        }.getOrElse { if ((it as? VaskHttpException)?.statusCode in setOf(401, 403)) R.string.invalid_invite_code else R.string.server_unavailable }
        // Thrown errors are mapped the same way, so a 401 or 403 from validateInvite also yields
        // invalid_invite_code.
        Handler(context.mainLooper).post { onResult(result) }
    }.start()
}
