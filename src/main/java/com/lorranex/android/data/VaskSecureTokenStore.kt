/*
 * Stores the session token in SharedPreferences, encrypted with an AES/GCM key kept in the Android
 * Keystore. The stored form is the Base64 IV and the Base64 ciphertext joined by a colon. read
 * prefers the encrypted entry and migrates a plaintext legacy entry the first time it finds one;
 * write always removes the legacy entry, and clear removes both. Only write creates the key, so
 * decrypting before any write yields null.
 */
package com.lorranex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

object VaskSecureTokenStore {
    private const val keyAlias = "vask-session-token"
    private const val encryptedTokenKey = "sessionTokenEncrypted"
    private const val legacyTokenKey = "sessionToken"
    private const val androidKeyStore = "AndroidKeyStore"
    private const val cipherTransformation = "AES/GCM/NoPadding"

    fun read(context: Context, preferences: SharedPreferences): String? {
        val encrypted = preferences.getString(encryptedTokenKey, null)
        // A value that is stored but cannot be decrypted returns null, without falling back to the
        // legacy key.
        if (encrypted != null) return decrypt(encrypted)

        val legacy = preferences.getString(legacyTokenKey, null)
        // Blank legacy values are returned unchanged and not migrated. Non-blank ones are
        // re-encrypted and the plaintext entry is removed.
        if (!legacy.isNullOrBlank()) {
            write(context, preferences, legacy)
            preferences.edit().remove(legacyTokenKey).apply()
        }
        return legacy
    }

    fun write(context: Context, preferences: SharedPreferences, token: String) {
        val encrypted = encrypt(context, token)
        preferences.edit()
            .putString(encryptedTokenKey, encrypted)
            .remove(legacyTokenKey)
            .apply()
    }

    fun clear(preferences: SharedPreferences) {
        preferences.edit()
            .remove(encryptedTokenKey)
            .remove(legacyTokenKey)
            .apply()
    }

    private fun encrypt(context: Context, value: String): String {
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, key(context))
        // The key requires randomized encryption, so the cipher generates a fresh IV each time,
        // and that IV must be stored for decryption.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return "${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
    }

    private fun decrypt(value: String): String? = runCatching {
        val parts = value.split(":", limit = 2)
        // Because runCatching is inline, this returns null from decrypt itself.
        if (parts.size != 2) return null
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(cipherTransformation)
        // Passing null means a missing key throws in checkNotNull, which runCatching turns into
        // null. 128 is the GCM tag length in bits.
        cipher.init(Cipher.DECRYPT_MODE, key(null), GCMParameterSpec(128, iv))
        String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }.getOrNull()

    private fun key(context: Context?): SecretKey {
        val keyStore = KeyStore.getInstance(androidKeyStore).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        checkNotNull(context) { "Vask secure token key has not been created" }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeyStore)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
