/*
 * Carries an encrypted message body addressed to a list of recipient devices, with its nonce, key
 * id and algorithm; payloadType defaults to Encrypted.
 */
package com.lorranex.android.data

data class EncryptedMessagePayload(
    val payloadType: VaskPayloadType = VaskPayloadType.Encrypted,
    val encryptionVersion: Int,
    val algorithm: String,
    val senderDeviceId: String,
    val recipientDeviceIds: List<String>,
    val keyId: String,
    val nonce: String,
    val ciphertext: String
)
