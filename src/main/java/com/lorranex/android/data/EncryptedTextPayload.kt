/*
 * Wraps an EncryptedMessagePayload, tagged Encrypted and Text by default.
 */
package com.lorranex.android.data

data class EncryptedTextPayload(
    val payloadType: VaskPayloadType = VaskPayloadType.Encrypted,
    val kind: VaskMessageKind = VaskMessageKind.Text,
    val encryptedPayload: EncryptedMessagePayload
)
