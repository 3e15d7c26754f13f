/*
 * Holds an auth call's HTTP status with optional token, user and device.
 */
package com.lorranex.android.data

import org.json.JSONObject

data class VaskAuthResponse(
    val statusCode: Int,
    val sessionToken: String?,
    val user: JSONObject?,
    val device: JSONObject?,
)
