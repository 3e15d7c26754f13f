/*
 * Keeps one device private scalar in SharedPreferences, wrapped by an AES-GCM key held in the
 * Android keystore, next to its base64url public key, and uses it for text encryption between two
 * devices. Each encrypt or decrypt call loads or creates the scalar and passes it to
 * VaskX25519.sharedSecret with the peer's public key. HKDF-SHA256 turns that result into a 32-byte
 * ChaCha20-Poly1305 key tied to a keyId naming sender and recipient. The decrypting side rebuilds
 * the key from its own scalar, the sender's public key and the keyId carried in the payload.
 */
package com.lorranex.android.data

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no key material in fields: every call reads preferences again, so instances sharing one
 * preferences file use the same pair.
 */
class AndroidVaskCryptoService(
    private val preferences: SharedPreferences
) : CryptoService {
    override fun loadOrCreateDeviceKeyPair(): DeviceKeyPair {
        // Called only so both preference entries exist; the public key is then read back from
        // preferences.
        loadOrCreatePrivateScalar()
        val existingPublicKey = preferences.getString(publicKeyPreferenceKey, null)
            ?: throw IllegalStateException("Vask Android public device key is unavailable")

        return DeviceKeyPair(
            publicIdentityKey = existingPublicKey,
            privateKeyAlias = privateScalarPreferenceKey,
            keyAlgorithm = algorithm,
            keyVersion = keyVersion,
        )
    }

    override fun encryptText(
        text: String,
        recipient: DevicePublicKey,
        senderDeviceId: String,
    ): EncryptedTextPayload {
        val senderScalar = loadOrCreatePrivateScalar()
        val recipientPublicKey = recipient.publicIdentityKey.base64UrlDecoded()
        // Sender "a" and recipient "b" give "a:b:v1"; as HKDF info it makes each direction and
        // device pair derive a different key.
        val keyId = "$senderDeviceId:${recipient.deviceId}:v1"
        val symmetricKey = deriveSymmetricKey(
            privateScalar = senderScalar,
            publicKey = recipientPublicKey,
            keyId = keyId,
        )
        // Drawn fresh for each message because a given device pair and keyId always yields the
        // same key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(symmetricKey, "ChaCha20"), IvParameterSpec(nonce))
        // The result includes the Poly1305 tag, so the payload needs only nonce and ciphertext.
        val ciphertext = cipher.doFinal(text.toByteArray(Charsets.UTF_8))

        return EncryptedTextPayload(
            encryptedPayload = EncryptedMessagePayload(
                encryptionVersion = keyVersion,
                algorithm = algorithm,
                senderDeviceId = senderDeviceId,
                recipientDeviceIds = listOf(recipient.deviceId),
                keyId = keyId,
                nonce = nonce.base64Url(),
                ciphertext = ciphertext.base64Url(),
            ),
        )
    }

    override fun decryptText(
        payload: EncryptedMessagePayload,
        senderPublicKey: DevicePublicKey,
    ): String {
        // Only the algorithm string is checked; encryptionVersion is ignored.
        require(payload.algorithm == algorithm)
        val recipientScalar = loadOrCreatePrivateScalar()
        val senderPublicKeyBytes = senderPublicKey.publicIdentityKey.base64UrlDecoded()
        val symmetricKey = deriveSymmetricKey(
            privateScalar = recipientScalar,
            publicKey = senderPublicKeyBytes,
            keyId = payload.keyId,
        )
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(symmetricKey, "ChaCha20"),
            IvParameterSpec(payload.nonce.base64UrlDecoded()),
        )
        // Throws if nonce, ciphertext, sender key or keyId differ from what the sender used, since
        // all feed the key or the tag check.
        return cipher.doFinal(payload.ciphertext.base64UrlDecoded()).toString(Charsets.UTF_8)
    }

    fun privateKeyExists(): Boolean {
        // Looks only at the scalar entry; a missing public key still returns true if the scalar
        // unwraps.
        val encoded = preferences.getString(privateScalarPreferenceKey, null) ?: return false
        return decryptStoredScalar(encoded) != null
    }

    /**
     * Never creates a key; returns null when no public key is stored.
     */
    fun publicKeyFingerprintIfPresent(): String? =
        preferences.getString(publicKeyPreferenceKey, null)?.let(::publicKeyFingerprint)

    fun regenerateDeviceKeyPair(): DeviceKeyPair {
        // The keystore wrapping key is kept and reused; the old scalar is gone, so messages under
        // the old pair no longer decrypt here.
        preferences.edit()
            .remove(privateScalarPreferenceKey)
            .remove(publicKeyPreferenceKey)
            .apply()
        return loadOrCreateDeviceKeyPair()
    }

    // Reuses the stored scalar only when both halves are present and it still decrypts;
    // otherwise a fresh key pair is generated and persisted.
    private fun loadOrCreatePrivateScalar(): ByteArray {
        val publicKey = preferences.getString(publicKeyPreferenceKey, null)
        val encodedScalar = preferences.getString(privateScalarPreferenceKey, null)

        if (publicKey != null && encodedScalar != null) {
            // A scalar that fails to unwrap falls through and both entries are overwritten.
            val decrypted = decryptStoredScalar(encodedScalar)
            if (decrypted != null) {
                return decrypted
            }
        }

        val scalar = VaskX25519.generatePrivateScalar()
        // The scalar is stored only wrapped, as "iv.ciphertext"; the public key is derived from it
        // and stored as plain base64url.
        preferences.edit()
            .putString(privateScalarPreferenceKey, encryptScalar(scalar))
            .apply()
        preferences.edit()
            .putString(publicKeyPreferenceKey, VaskX25519.publicKeyFromPrivateScalar(scalar).base64Url())
            .apply()
        return scalar
    }

    private fun deriveSymmetricKey(
        privateScalar: ByteArray,
        publicKey: ByteArray,
        keyId: String,
    ): ByteArray {
        val sharedSecret = VaskX25519.sharedSecret(privateScalar, publicKey)
        return hkdfSha256(
            inputKeyMaterial = sharedSecret,
            salt = "VAI-92/Vask encrypted text v1".toByteArray(Charsets.UTF_8),
            info = keyId.toByteArray(Charsets.UTF_8),
            outputLength = 32,
        )
    }

    // HKDF-SHA256: extract a pseudorandom key, then expand it block by block.
    private fun hkdfSha256(
        inputKeyMaterial: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        outputLength: Int,
    ): ByteArray {
        // Extract step: PRK = HMAC(salt, input key material).
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(inputKeyMaterial)
        }
        val output = ByteArray(outputLength)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1

        // Each block is HMAC(PRK, previous block, info, counter); for 40 bytes, block 1 gives 32
        // and block 2 the remaining 8.
        while (offset < outputLength) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            val block = mac.doFinal()
            val bytesToCopy = minOf(block.size, outputLength - offset)
            // Copies block bytes 0 until bytesToCopy into output starting at offset.
            block.copyInto(output, offset, endIndex = bytesToCopy)
            offset += bytesToCopy
            previous = block
            counter += 1
        }

        return output
    }

    private fun encryptScalar(scalar: ByteArray): String {
        val keystoreKey = keystoreSecretKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks one; it is read back from cipher.iv to be stored.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey)
        val encrypted = cipher.doFinal(scalar)
        // Base64url output never contains '.', so the dot splits cleanly in decryptStoredScalar.
        return cipher.iv.base64Url() + "." + encrypted.base64Url()
    }

    private fun decryptStoredScalar(encoded: String): ByteArray? {
        val parts = encoded.split(".")
        // Anything other than exactly two parts returns null; runCatching also maps bad base64, a
        // missing key or a failed tag check to null.
        if (parts.size != 2) return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                keystoreSecretKey(),
                GCMParameterSpec(128, parts[0].base64UrlDecoded()),
            )
            cipher.doFinal(parts[1].base64UrlDecoded())
        }.getOrNull()
    }

    private fun keystoreSecretKey(): SecretKey {
        // load(null) is required before the AndroidKeyStore can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getEntry(keystoreAlias, null)
        // Reuses the key under the alias; otherwise a new one is created, and scalars wrapped by
        // any earlier key stop decrypting.
        if (existing is KeyStore.SecretKeyEntry) {
            existing.secretKey?.let { return it }
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keystoreAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private fun ByteArray.base64Url(): String =
        Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun String.base64UrlDecoded(): ByteArray =
        Base64.decode(this, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Hashes the UTF-8 of the base64url string, not raw key bytes; the first 8 bytes become 16
     * uppercase hex digits in groups of four, e.g. "1A2B 3C4D 5E6F 7081".
     */
    private fun publicKeyFingerprint(publicKey: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(publicKey.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString(separator = "") { "%02X".format(it) }
            .chunked(4)
            .joinToString(separator = " ")

    private companion object {
        // Renaming any of these makes existing stored keys unreachable and mismatches payloads
        // from peers.
        const val algorithm = "vask-curve25519-chachapoly-v1"
        const val keyVersion = 1
        const val privateScalarPreferenceKey = "vask.e2ee.x25519.scalar.v1"
        const val publicKeyPreferenceKey = "vask.e2ee.x25519.public.v1"
        const val keystoreAlias = "vask_e2ee_private_key_wrap_v1"
    }
}
