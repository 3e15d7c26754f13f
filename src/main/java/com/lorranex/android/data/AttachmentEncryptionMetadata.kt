/*
 * Carries an encrypted attachment's algorithm, version, nonce and ciphertext hash, plus an
 * optional protected MIME type.
 */
package com.lorranex.android.data

data class AttachmentEncryptionMetadata(
    val payloadType: VaskPayloadType = VaskPayloadType.Encrypted,
    val encryptionVersion: Int,
    val algorithm: String,
    val nonce: String,
    val ciphertextHash: String,
    val protectedMimeType: String? = null,
)
