/*
 * Runs VaskBackendStandIn in the same process on a free port, seeded with FIRST_INVITE, and drives
 * it both with raw HTTP POSTs and through the app's VaskBackendClient and
 * VaskInvitationRepository. signUp validates an invite to get a registration token, then creates
 * the account and returns a response holding the session token, user and device that the later
 * steps use. The message test also opens two OkHttp WebSockets whose listeners push each frame
 * into queues the test polls. setUp starts a fresh backend for each test and tearDown stops it.
 */
package stubs.backend

import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.toMessageOrNull
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskHttpException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The backend stand-in, run in-process and reached through the app's own client and repositories. */
class VaskBackendStandInTest {
    private val backend = VaskBackendStandIn()
    private lateinit var baseUrl: String
    /**
     * lazy defers creating the client until first use; the base URL is passed as a lambda so each
     * request reads the value set in setUp, and the other two callbacks do nothing.
     */
    private val client by lazy { VaskBackendClient({ baseUrl }, {}, { _, _ -> }) }

    @Before
    fun setUp() {
        baseUrl = "http://127.0.0.1:${backend.start(0, FIRST_INVITE)}"
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun signUpNeedsAnInviteAndLoginChecksThePassword() {
        // An unknown invite code is refused with 403.
        assertEquals(403, post("invites/validate", JSONObject().put("code", "NOT-AN-INVITE")).first)
        val user = signUp(FIRST_INVITE, "alice").getJSONObject("user")
        // FIRST_INVITE is single-use: after alice signs up with it, validating it again gets 403.
        assertEquals(403, post("invites/validate", JSONObject().put("code", FIRST_INVITE)).first)
        assertEquals(401, post("auth/login", JSONObject().put("handle", "alice").put("password", "wrong-password")).first)
        // The 200 shows that login accepts "@Alice" for the handle "alice".
        val login = post("auth/login", JSONObject().put("handle", "@Alice").put("password", PASSWORD).put("publicIdentityKey", "key-2"))
        assertEquals(200, login.first)
        // A GET on the empty path returns the session's user, the same id that sign-up returned.
        assertEquals(user.getString("id"), client.authenticatedJson("", "GET", login.second.getString("sessionToken")).getJSONObject("user").getString("id"))
    }

    @Test
    fun invitesAreCreatedListedAndRevokedThroughTheAppRepository() {
        val token = signUp(FIRST_INVITE, "alice").getString("sessionToken")
        val invites = VaskInvitationRepository(client)
        // The first invite is later used by bob's sign-up and the second is revoked, so the list
        // shows both outcomes.
        val used = invites.createInvite(token, expiresInHours = 24)
        val revoked = invites.createInvite(token, expiresInHours = 1)
        assertEquals("active", revoked.status)
        signUp(used.code!!, "bob")
        invites.revokeInvite(token, revoked.id)
        val listed = invites.listInvites(token).associateBy { it.id }
        assertEquals("used", listed.getValue(used.id).status)
        assertEquals("bob", listed.getValue(used.id).invitedHandle)
        assertEquals("revoked", listed.getValue(revoked.id).status)
        assertEquals(403, post("invites/validate", JSONObject().put("code", revoked.code)).first)
        // An unknown session token gets 401; runCatching captures the exception so its status can
        // be checked.
        val stranger = runCatching { invites.revokeInvite("no-such-session", used.id) }.exceptionOrNull()
        assertEquals(401, (stranger as VaskHttpException).statusCode)
    }

    @Test
    fun aMessagePostedByOneUserReachesTheOtherUsersSocket() {
        val alice = signUp(FIRST_INVITE, "alice")
        val aliceToken = alice.getString("sessionToken")
        val bob = signUp(VaskInvitationRepository(client).createInvite(aliceToken, 24).code!!, "bob")
        val contact = client.authenticatedJson("contacts", "POST", aliceToken, JSONObject().put("lookup", "bob")).getJSONObject("contact")
        val chatId = client.authenticatedJson("chats", "POST", aliceToken, JSONObject().put("contactId", contact.getString("id")))
            .getJSONObject("chat").getString("id")
        // Two device keys, one for alice's device and one for bob's.
        assertEquals(2, client.authenticatedJson("chats/$chatId/device-keys", "GET", aliceToken).getJSONArray("items").length())

        val http = OkHttpClient()
        val bobFrames = LinkedBlockingQueue<JSONObject>()
        val bobSocket = connect(http, bob.getString("sessionToken"), bobFrames)
        val aliceSocket = connect(http, aliceToken, LinkedBlockingQueue())
        // Typing frames are relayed once both sockets are registered.
        val typing = (1..300).firstNotNullOfOrNull {
            aliceSocket.send(JSONObject().put("eventType", "chat.typing.started").put("payload", JSONObject().put("chatId", chatId)).toString())
            bobFrames.poll(200, MILLISECONDS)
        }
        assertEquals("chat.typing.started", typing?.getString("eventType"))

        val sent = client.authenticatedJson(
            "chats/$chatId/messages", "POST", aliceToken,
            JSONObject().put("payloadType", "encrypted").put("kind", "text").put("encryptionVersion", 1)
                .put("algorithm", "vask-curve25519-chachapoly-v1").put("senderDeviceId", alice.getJSONObject("device").getString("id"))
                .put("recipientDeviceIds", JSONArray().put(bob.getJSONObject("device").getString("id")))
                .put("keyId", "key-1").put("nonce", "bm9uY2U=").put("ciphertext", "c2VhbGVk"),
        ).getJSONObject("message")
        // Skips other frames such as typing; poll waits up to 60 s, and a null ends the sequence,
        // so first then throws.
        val event = generateSequence { bobFrames.poll(60, SECONDS) }.first { it.getString("eventType") == "chat.message.created" }
        val message = event.getJSONObject("payload").getJSONObject("message")
        assertEquals(sent.getString("id"), message.getString("id"))
        assertEquals(chatId, message.getString("chatId"))
        assertEquals("encrypted", message.getString("payloadType"))
        // The ciphertext is passed through unchanged.
        assertEquals("c2VhbGVk", message.getJSONObject("encryptedPayload").getString("ciphertext"))
        assertEquals(alice.getJSONObject("user").getString("id"), message.getString("authorId"))
        // The app's own mapper, as its realtime handler runs it, reads the event's message.
        val parsed = message.toMessageOrNull(currentUserId = bob.getJSONObject("user").getString("id"))
        assertEquals(sent.getString("id"), parsed?.id)
        // The message is authored by alice and read as bob, so its sender maps to Contact.
        assertEquals(VaskMessageSender.Contact, parsed?.sender)
        val fetched = client.authenticatedJson("chats/$chatId/messages?limit=50", "GET", bob.getString("sessionToken"))
        // The only message in the chat comes first in bob's fetch.
        assertEquals(sent.getString("id"), fetched.getJSONArray("items").getJSONObject(0).getString("id"))

        bobSocket.close(1000, null)
        aliceSocket.close(1000, null)
        // Shutting down OkHttp's dispatcher threads keeps them from outliving the test.
        http.dispatcher.executorService.shutdown()
    }

    private fun connect(http: OkHttpClient, token: String, frames: LinkedBlockingQueue<JSONObject>): WebSocket {
        val opened = CountDownLatch(1)
        // The ws URL comes from baseUrl, and the bearer token in the header authenticates the
        // socket.
        val request = Request.Builder().url("${baseUrl.replace("http:", "ws:")}/ws").header("Authorization", "Bearer $token").build()
        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.add(JSONObject(text))
            }
        })
        // Blocks until onOpen fires, for up to 60 seconds, so that callers get a socket that is
        // already open.
        assertTrue(opened.await(60, SECONDS))
        return socket
    }

    /** Sign-up as the app's VaskAuthRepository does it (not yet in the build): validate the invite, then create the account. */
    private fun signUp(invite: String, handle: String): JSONObject {
        // The validation response carries the registration_token that account creation needs.
        val registration = post("invites/validate", JSONObject().put("code", invite)).second.getString("registration_token")
        val account = post(
            "accounts",
            JSONObject().put("registration_token", registration).put("username", handle).put("password", PASSWORD)
                .put("display_name", handle.replaceFirstChar { it.uppercase() }).put("platform", "android")
                .put("public_identity_key", "key-$handle").put("key_algorithm", "x25519").put("key_version", 1),
        )
        assertEquals(200, account.first)
        // The new account must come back with a non-blank session token.
        assertNotNull(account.second.optString("sessionToken").takeIf { it.isNotBlank() })
        return account.second
    }

    /**
     * A raw HttpURLConnection returns status codes such as 401 or 403 as values instead of
     * throwing, so tests can assert on them.
     */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        // Non-2xx responses are read from errorStream; the body is parsed as JSON either way.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        return status to JSONObject(text)
    }

    private companion object {
        const val FIRST_INVITE = "FIRST-INVITE-7Q"
        const val PASSWORD = "correct-horse-battery"
    }
}
