/*
 * Plain record of a device's public key, key alias, algorithm name and version.
 */
package com.lorranex.android.data

data class DeviceKeyPair(
    val publicIdentityKey: String,
    val privateKeyAlias: String,
    val keyAlgorithm: String,
    val keyVersion: Int,
)
