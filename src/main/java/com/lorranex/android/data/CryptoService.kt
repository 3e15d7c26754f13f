/*
 * Contract for device key pairs and text encryption; decryptText takes the payload encryptText
 * produced plus the sender's public key.
 */
package com.lorranex.android.data

interface CryptoService {
    fun loadOrCreateDeviceKeyPair(): DeviceKeyPair
    fun encryptText(
        text: String,
        recipient: DevicePublicKey,
        senderDeviceId: String,
    ): EncryptedTextPayload

    fun decryptText(
        payload: EncryptedMessagePayload,
        senderPublicKey: DevicePublicKey,
    ): String
}
