/*
 * Holds one device's public keys and key metadata; userId and publicSigningKey default to null.
 */
package com.lorranex.android.data

data class DevicePublicKey(
    val deviceId: String,
    val userId: String? = null,
    val publicIdentityKey: String,
    val publicSigningKey: String? = null,
    val keyAlgorithm: String,
    val keyCreatedAt: String,
    val keyVersion: Int
)
