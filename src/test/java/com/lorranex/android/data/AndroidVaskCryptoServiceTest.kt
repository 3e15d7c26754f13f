/*
 * Tests AndroidVaskCryptoService, giving each simulated device its own SharedPreferences file and
 * installing the test keystore before every test. One test encrypts text from one device for
 * another's public key. The recipient opens it with the sender's key, while a third device, or a
 * changed keyId, makes decryption throw. The other test checks that a key pair reloads from the
 * same preferences and changes when regenerated.
 */
package com.lorranex.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AndroidVaskCryptoServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun deviceKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * The name picks the preferences file, so the same name twice means the same stored keys,
     * which the restart test relies on.
     */
    private fun device(name: String) =
        AndroidVaskCryptoService(context.getSharedPreferences("crypto-$name", Context.MODE_PRIVATE))

    /**
     * Builds the public record another device would hold, from the loaded or newly created pair
     * and a caller-chosen device id.
     */
    private fun AndroidVaskCryptoService.publicKey(deviceId: String) = loadOrCreateDeviceKeyPair().let {
        DevicePublicKey(deviceId = deviceId, publicIdentityKey = it.publicIdentityKey, keyAlgorithm = it.keyAlgorithm, keyCreatedAt = "", keyVersion = it.keyVersion)
    }

    @Test
    fun textEncryptedForADeviceKeyOpensOnlyWithThatKey() {
        val alice = device("alice")
        val bob = device("bob")
        val eve = device("eve")
        // Arguments: the text, the recipient's public key and the sender's device id.
        val payload = alice.encryptText("Привет, Bob", bob.publicKey("bob-phone"), "alice-phone").encryptedPayload

        assertNotEquals("Привет, Bob", payload.ciphertext)
        assertEquals(listOf("bob-phone"), payload.recipientDeviceIds)
        assertEquals("Привет, Bob", bob.decryptText(payload, alice.publicKey("alice-phone")))
        assertThrows(Exception::class.java) { eve.decryptText(payload, alice.publicKey("alice-phone")) }
        val tampered = payload.copy(keyId = "alice-phone:eve-phone:v1")
        assertThrows(Exception::class.java) { bob.decryptText(tampered, alice.publicKey("alice-phone")) }
    }

    @Test
    fun keyPairSurvivesARestartAndRegeneratesOnRequest() {
        val first = device("carol").loadOrCreateDeviceKeyPair().publicIdentityKey
        val again = device("carol")
        assertEquals(first, again.loadOrCreateDeviceKeyPair().publicIdentityKey)
        assertNotEquals(first, again.regenerateDeviceKeyPair().publicIdentityKey)
    }
}
