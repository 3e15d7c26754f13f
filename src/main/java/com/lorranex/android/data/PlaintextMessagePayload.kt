/*
 * Holds unencrypted message text, defaulting to the Plaintext type and version 1.
 */
package com.lorranex.android.data

data class PlaintextMessagePayload(
    val payloadType: VaskPayloadType = VaskPayloadType.Plaintext,
    val version: Int = 1,
    val text: String
)
