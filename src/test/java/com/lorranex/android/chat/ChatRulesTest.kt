/*
 * Checks the failure paths the chat features rest on, with the same harness the feature tests use.
 * It covers a send to a user with no device key, uploads that fail locally or at the server, and
 * an edit from Alice's second device arriving over the socket. Where the app's repositories can't
 * create the needed state, such as an account without a device key, post and get make raw JSON
 * requests against the harness's baseUrl.
 */
package com.lorranex.android.chat

import android.net.Uri
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.messagesFor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths the chat jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app = ChatJobsHarness()
    private val store get() = app.store

    @Before fun setUp() { app.start() }
    @After fun tearDown() = app.stop()

    /** A chat whose other user has no device key gets no message: nothing can be encrypted for them. */
    @Test
    fun aTextToAChatWithNoDeviceKeyFailsAndPostsNothing() {
        // Dave is made by raw calls that send no key. keyless is his session token, used below to
        // read the chat as Dave.
        val keyless = keylessAccount("dave")
        assertNull(await { done -> store.addContactRemote("@dave", done) })
        val contact = store.contacts.single { it.handle == "dave" }
        var chatId: String? = null
        assertNull(await { done -> store.openChatRemote(contact.id) { chat, error -> chatId = chat?.id; done(error) } })

        // The local copy is created first and its id is passed to sendTextRemote, so the failure
        // can be checked on that very message.
        val localId = store.sendLocalText("Are you there?", chatId!!)
        // With no device key to encrypt for, the send reports the failed_to_send_message string
        // resource instead of null.
        assertEquals(R.string.failed_to_send_message, await { done -> store.sendTextRemote("Are you there?", chatId!!, localMsgId = localId, onResult = done) })
        assertEquals(VaskMessageStatus.FAILED, store.messagesFor(chatId!!).single { it.id == localId }.status)
        // Read as Dave, the chat's history is empty, so nothing reached the server.
        assertEquals(0, get(keyless, "chats/$chatId/messages?limit=50").getJSONArray("items").length())
    }

    /** An upload that can't be read, or that the server refuses, reports the error and leaves no message behind. */
    @Test
    fun aFailedUploadReportsAnErrorAndLeavesNoMessage() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        val missing = Uri.fromFile(File(app.context.cacheDir, "gone.jpg"))
        // The file was never written, so reading it fails. The error must be non-null and the
        // uploading flag back to false.
        assertNotNull(await { done -> store.uploadAttachment(missing, "gone.jpg", "image/jpeg", chatId, null, done) })
        assertFalse(store.attachmentUploading.value)

        val file = File(app.context.cacheDir, "file.bin").apply { writeBytes(ByteArray(64) { 7 }) }
        // Here the file reads fine but the chat id doesn't exist, so the refusal comes from the
        // server.
        assertNotNull(await { done -> store.uploadAttachment(Uri.fromFile(file), "file.bin", "application/octet-stream", "no-such-chat", null, done) })
        assertFalse(store.attachmentUploading.value)

        // Neither failure left a message in Alice's store or in Bob's history.
        assertTrue(store.messagesFor(chatId).isEmpty())
        assertTrue(bob.messages(chatId).isEmpty())
    }

    /** Alice edits on her other device; this device's copy of the message changes through the socket. */
    @Test
    fun aMessageEditedOnAnotherDeviceArrivesOverTheSocket() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        assertNull(await { done -> store.sendTextRemote("See you at 6", chatId, onResult = done) })
        val id = store.messagesFor(chatId).single().id

        // Logs in as alice with a fresh key, giving the account a second device.
        val otherDevice = OtherInstall.logIn(app.context, app.baseUrl, "alice")
        // The edit is a raw PATCH from that device, so this device can learn of it only through
        // the socket.
        otherDevice.json("chats/$chatId/messages/$id", "PATCH", JSONObject().put("text", "See you at 7"))

        waitUntil { store.messagesFor(chatId).single().text == "See you at 7" }
        assertNotNull(store.messagesFor(chatId).single().editedAt)
    }

    /** An account signed up with no device key (as an older client would), by raw calls; returns its session token. */
    private fun keylessAccount(handle: String): String {
        // Validating the invite yields a registration token, which the account request then uses
        // in place of the invite code.
        val registration = post("invites/validate", JSONObject().put("code", app.newInvite())).getString("registration_token")
        return post("accounts", JSONObject().put("registration_token", registration).put("username", handle)
            .put("password", PASSWORD).put("platform", "android").put("device_name", "old phone")).getString("sessionToken")
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("${app.baseUrl}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any status other than 200 fails the test with the path and status in the message.
        check(connection.responseCode == 200) { "$path: HTTP ${connection.responseCode}" }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun get(token: String, path: String): JSONObject {
        val connection = URL("${app.baseUrl}/$path").openConnection() as HttpURLConnection
        // The token given is sent as the bearer, so the history is read as that account.
        connection.setRequestProperty("Authorization", "Bearer $token")
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
