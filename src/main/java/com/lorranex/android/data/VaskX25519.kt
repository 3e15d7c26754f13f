/*
 * Wraps the Bouncy Castle RFC 7748 X25519 routines. A caller generates a private scalar, derives
 * its public key to share, then combines its own scalar with a peer's public key to get a 32-byte
 * shared secret. Every input and output is a fixed 32-byte array.
 */
package com.lorranex.android.data

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

object VaskX25519 {

    private const val keyLength = 32

    fun generatePrivateScalar(random: SecureRandom = SecureRandom()): ByteArray {
        val out = ByteArray(keyLength)
        X25519.generatePrivateKey(random, out)
        return out
    }

    fun publicKeyFromPrivateScalar(privateScalar: ByteArray): ByteArray {
        require(privateScalar.size == keyLength) { "X25519 private scalar must be 32 bytes" }
        val publicKey = ByteArray(keyLength)
        X25519.generatePublicKey(privateScalar, 0, publicKey, 0)
        return publicKey
    }

    fun sharedSecret(privateScalar: ByteArray, publicKey: ByteArray): ByteArray {
        require(privateScalar.size == keyLength) { "X25519 private scalar must be 32 bytes" }
        require(publicKey.size == keyLength) { "X25519 public key must be 32 bytes" }
        val shared = ByteArray(keyLength)
        val ok = X25519.calculateAgreement(privateScalar, 0, publicKey, 0, shared, 0)
        // A false result from calculateAgreement is turned into an IllegalArgumentException, so
        // callers never receive output for a rejected peer key.
        require(ok) { "X25519 agreement rejected low-order public key" }
        return shared
    }
}
