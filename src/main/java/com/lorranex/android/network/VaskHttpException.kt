/*
 * Holds a failed request's status, body and URL; the message shows only the status.
 */
package com.lorranex.android.network

class VaskHttpException(
    val statusCode: Int,
    val responseBody: String = "",
    val requestUrl: String = "",
) : Exception("Vask backend request failed: $statusCode")
