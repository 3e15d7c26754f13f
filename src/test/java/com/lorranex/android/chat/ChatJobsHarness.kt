/*
 * Builds the two-user setup the chat tests share. start points the app at a local backend, signs
 * Alice up through the app's own store and returns only once her realtime socket is connected;
 * stop undoes those steps in reverse order. OtherInstall is a second device that reaches the same
 * backend only through repositories, its own client and its own crypto service, so messages
 * between the two really cross the encryption and network paths. start must run before any other
 * member, because store and baseUrl are lateinit and newInvite needs Alice's session token.
 */
package com.lorranex.android.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.AndroidVaskCryptoService
import com.lorranex.android.data.VaskAuthRepository
import com.lorranex.android.data.VaskChatRepository
import com.lorranex.android.data.VaskContactRepository
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskCallRepository
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageRepository
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.network.VaskBackendClient
import org.json.JSONObject
import org.junit.Assert.assertNull
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/**
 * Two accounts as two new users would have them: Alice is this install (the store as the app creates
 * it, signed up with the first invite), Bob is another install (another process, through the app's own
 * repositories and crypto service), signed up with an invite Alice made.
 */
class ChatJobsHarness {
    val context: Context = ApplicationProvider.getApplicationContext()
    val backend = VaskBackendStandIn()
    lateinit var baseUrl: String
    lateinit var store: VaskLocalDataStore

    fun start(): ChatJobsHarness {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        // Whatever backend.start returns becomes the port in baseUrl, and INVITE is the code Alice
        // signs up with below.
        baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
        // await hands back the error the callback reported, so null means Alice's remote sign-up
        // succeeded.
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // The tests depend on live events, so setup waits here for the socket.
        waitUntil { store.realtimeClient.isConnected }
        return this
    }

    fun stop() {
        // The socket is closed before the backend stops, and the store is forgotten last.
        store.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    /**
     * Each call makes a fresh invite from Alice's session, so every other user signs up with a
     * code of its own; the !! assertions fail if she has no session or no code comes back.
     */
    fun newInvite(): String = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!

    /** A second user on their own device. */
    fun otherUser(handle: String): OtherInstall = OtherInstall.signUp(context, baseUrl, newInvite(), handle)

    /** Alice adds [other] as a contact and opens the 1:1 chat, as the add-contact and chat screens do. */
    fun chatWith(other: OtherInstall): String {
        // The lookup is the handle with an @ prefix. The contact list fills asynchronously, so the
        // code waits for the handle before reading its id.
        assertNull(await { done -> store.addContactRemote("@${other.handle}", done) })
        waitUntil { store.contacts.any { it.handle == other.handle } }
        val contact = store.contacts.first { it.handle == other.handle }
        var chatId: String? = null
        // chatId is captured inside the callback and the error is passed to await, so chatId!!
        // fails the test if no chat came back.
        await { done -> store.openChatRemote(contact.id) { chat, error -> chatId = chat?.id; done(error) } }
        return chatId!!
    }
}

/** Another install of the app: its own device key, session and repositories. */
class OtherInstall private constructor(context: Context, baseUrl: String, val handle: String) {
    /**
     * This is a client of its own on the same baseUrl with no-op callbacks, so this install shares
     * no state with Alice's store.
     */
    val client = VaskBackendClient({ baseUrl }, {}, { _, _ -> })
    val auth = VaskAuthRepository(client) { baseUrl }
    /**
     * Because the preferences name includes System.nanoTime(), each install starts from an empty
     * file, even a second login of the same handle. loadOrCreateDeviceKeyPair therefore gives each
     * install a new key pair.
     */
    val crypto = AndroidVaskCryptoService(context.getSharedPreferences("other-install-$handle-${System.nanoTime()}", Context.MODE_PRIVATE))
    lateinit var token: String
    lateinit var userId: String
    lateinit var deviceId: String
    var contactId: String? = null

    private fun signedIn(sessionToken: String?, user: JSONObject?, device: JSONObject?): OtherInstall {
        token = sessionToken!!
        userId = user!!.getString("id")
        deviceId = device!!.getString("id")
        return this
    }

    fun openChatWith(lookup: String): String {
        // The contact is kept so that call() knows whom to ring.
        val contact = VaskContactRepository(client).addContact(token, lookup)!!
        contactId = contact.id
        return VaskChatRepository(client).openChat(token, contact.id)!!.id
    }

    /** An audio call to the contact of the last chat this install opened. */
    fun call() = VaskCallRepository(client).startCall(token, contactId!!, "audio")

    fun send(chatId: String, text: String): String {
        // The text is encrypted for the first device key in the chat that isn't this install's
        // own.
        val recipient = auth.fetchDeviceKeys(token, chatId).first { it.deviceId != deviceId }
        val payload = crypto.encryptText(text, recipient, deviceId).encryptedPayload
        return VaskMessageRepository(client).postEncryptedMessage(token, chatId, payload).getJSONObject("message").getString("id")
    }

    /** A message as this install reads it from the history, decrypted with its own device key. */
    fun messages(chatId: String) = VaskMessageRepository(client).fetchMessages(
        token, chatId, userId, auth.fetchDeviceKeys(token, chatId), crypto, "unable to decrypt"
    ).messages

    /**
     * Makes raw authenticated requests for what the repositories don't expose, such as the stored
     * message JSON or a PATCH.
     */
    fun json(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = client.authenticatedJson(path, method, token, body)

    companion object {
        fun signUp(context: Context, baseUrl: String, invite: String, handle: String): OtherInstall {
            val install = OtherInstall(context, baseUrl, handle)
            // The invite is validated first and that result goes into createAccount. The display
            // name is the handle with its first letter capitalised, so bob becomes Bob.
            val account = install.auth.createAccount(install.auth.validateInvite(invite), handle, PASSWORD, handle.replaceFirstChar { it.uppercase() }, install.crypto.loadOrCreateDeviceKeyPair())
            return install.signedIn(account.sessionToken, account.user, account.device)
        }

        /** The same account logging in on another device (its own key). */
        fun logIn(context: Context, baseUrl: String, handle: String): OtherInstall {
            val install = OtherInstall(context, baseUrl, handle)
            // Logging in with a newly made key pair adds another device to the existing account.
            val account = install.auth.authenticate("auth/login", handle, PASSWORD, null, install.crypto.loadOrCreateDeviceKeyPair())
            return install.signedIn(account.sessionToken, account.user, account.device)
        }
    }
}
