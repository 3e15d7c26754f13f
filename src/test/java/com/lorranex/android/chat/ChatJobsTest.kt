/*
 * Runs chat features end to end through a ChatJobsHarness that starts before each test and stops
 * after it. otherUser returns a second install, Bob, whose actions the test drives directly. Most
 * tests make a chat with Bob, act through the store as the screens do, then use waitUntil or await
 * until both sides show the change. Two tests bring their own local servers instead: a raw socket
 * that cuts chunked answers short, and an HttpServer serving a page with og meta tags. The
 * extension functions at the end give the other install raw attachment download and multipart
 * upload.
 */
package com.lorranex.android.chat

import android.net.Uri
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.chatHasMoreItems
import com.lorranex.android.data.chatWallpaperUri
import com.lorranex.android.data.downloadWallpaper
import com.lorranex.android.data.isChatMuted
import com.lorranex.android.data.loadMoreHistory
import com.lorranex.android.data.messagesFor
import com.lorranex.android.data.setChatMuteUntil
import com.lorranex.android.data.setChatWallpaperUri
import com.lorranex.android.data.VaskAttachmentRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat jobs, one short test each, through the store as the app's screens call it; Bob is another install. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val app = ChatJobsHarness()
    /**
     * A getter, not a stored value, so each use reads the harness's store after start has run
     * rather than when the test object is built.
     */
    private val store get() = app.store

    @Before fun setUp() { app.start() }
    @After fun tearDown() = app.stop()

    /** A chat Bob starts reaches Alice's list; Alice opens it and its history loads. */
    @Test
    fun aChatStartedByTheOtherUserIsListedAndOpensWithItsHistory() {
        val bob = app.otherUser("bob")
        val chatId = bob.openChatWith("alice")
        bob.send(chatId, "First")
        // Alice hears of the chat live as it was created (nothing unread) and then of its message; the reload follows both.
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
        // Cleared so the check below can pass only through the forced reload, not through the
        // entry the live events already added.
        store.chats.clear()
        store.loadChatsRemote(force = true)
        waitUntil { store.chats.any { it.id == chatId } }
        // The chat's contact is resolved through its contactId, and it must be Bob's handle.
        assertEquals("bob", store.contact(store.chat(chatId)!!.contactId)!!.handle)

        // The cached messages are dropped so that the history comes back only from the forced
        // remote load.
        store.messages.removeAll { it.chatId == chatId }
        store.loadMessagesRemote(chatId, force = true)
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
        assertEquals("First", store.messagesFor(chatId).single().text)

        // Read, the chat's unread count from the server drops to nothing.
        assertEquals(1, store.chat(chatId)!!.unreadCount)
        // The read mark is made only once the realtime client is connected. The test then waits
        // for the count to reach zero rather than reading it at once.
        waitUntil { store.realtimeClient.isConnected }
        store.markMessagesRead(chatId)
        waitUntil { store.chat(chatId)!!.unreadCount == 0 }
    }

    /** Paging: older history still loads after the cached chat was refreshed with only what is newer. */
    @Test
    fun olderHistoryLoadsAfterAnIncrementalRefresh() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        waitUntil { store.realtimeClient.isConnected }
        // 51 lines, so that after a forced reload from an empty cache the store still reports more
        // items: one page does not hold the whole history.
        repeat(51) { bob.send(chatId, "Line $it") }
        waitUntil { store.messagesFor(chatId).size == 51 }
        store.messages.removeAll { it.chatId == chatId }
        store.loadMessagesRemote(chatId, force = true)
        waitUntil { store.chatHasMoreItems(chatId) }
        // The reload's merge counts the chat's unread messages again, which marks its end.
        val unread = store.messageController.unreadCounts
        // -1 is a marker no real count takes. Seeing it replaced shows that the second reload's
        // merge has run before loadMoreHistory is called.
        unread[chatId] = -1
        store.loadMessagesRemote(chatId, force = true)
        waitUntil { unread[chatId] != -1 }
        store.loadMoreHistory(chatId)
        waitUntil { store.messagesFor(chatId).any { it.text == "Line 0" } }
    }

    /** Alice's text goes out encrypted and Bob decrypts it; Bob's answer reaches Alice's store decrypted over the socket. */
    @Test
    fun anEncryptedTextGoesBothWays() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        // await gives back the error passed to onResult, so null means the send succeeded.
        assertNull(await { done -> store.sendTextRemote("Hi Bob", chatId, onResult = done) })
        val atBob = bob.messages(chatId).single()
        assertEquals("Hi Bob", atBob.text)
        // The raw item as the server returns it: the payload is marked encrypted and the plain
        // text field is null.
        val raw = bob.json("chats/$chatId/messages?limit=50").getJSONArray("items").getJSONObject(0)
        assertEquals("encrypted", raw.getString("payloadType"))
        assertTrue(raw.isNull("text"))

        bob.send(chatId, "Hi Alice")
        waitUntil { store.messagesFor(chatId).any { it.sender == VaskMessageSender.Contact } }
        assertEquals("Hi Alice", store.messagesFor(chatId).single { it.sender == VaskMessageSender.Contact }.text)
    }

    /** Edit, pin, react and delete one of Alice's messages; Bob's history shows each change. */
    @Test
    fun aMessageIsEditedPinnedReactedToAndDeleted() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        // Sent with a typo so that the edit below produces a visible change.
        assertNull(await { done -> store.sendTextRemote("Helo", chatId, onResult = done) })
        val id = store.messagesFor(chatId).single().id

        assertNull(await { done -> store.editMessage(id, chatId, "Hello", done) })
        assertEquals("Hello", store.messagesFor(chatId).single().text)
        assertNotNull(store.messagesFor(chatId).single().editedAt)
        assertEquals("Hello", bob.messages(chatId).single().text)

        assertNull(await { done -> store.setPinMessage(id, chatId, true, done) })
        assertNotNull(store.messagesFor(chatId).single().pinnedAt)

        // toggleReaction takes no callback, so the test waits for Bob's view and then for the
        // pending overrides to clear before reading the local copy.
        store.toggleReaction(chatId, id, "👍")
        waitUntil { bob.messages(chatId).single().reactions.orEmpty().any { it.emoji == "👍" } }
        waitUntil { !store.hasPendingOverrides }
        assertEquals("👍", store.messagesFor(chatId).single().reactions!!.single().emoji)

        assertNull(await { done -> store.deleteMessage(id, chatId, done) })
        assertNotNull(store.messagesFor(chatId).single().deletedAt)
        assertNotNull(bob.messages(chatId).single().deletedAt)
    }

    /** An image Alice sends is downloaded by Bob byte for byte; a file Bob sends reaches Alice and opens with its bytes. */
    @Test
    fun imageAndFileAttachmentsGoUpAndComeDown() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        // 2 052 bytes in all: a four-byte header, then 2 048 bytes whose values wrap around,
        // because toByte keeps only the low eight bits.
        val image = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(2048) { it.toByte() }
        val imageFile = File(app.context.cacheDir, "photo.png").apply { writeBytes(image) }
        assertNull(await { done -> store.uploadAttachment(Uri.fromFile(imageFile), "photo.png", "image/png", chatId, "Look", done) })
        val sent = store.messagesFor(chatId).single()
        assertEquals(VaskMessageKind.Image, sent.kind)
        val atBob = bob.messages(chatId).single()
        assertEquals("photo.png", atBob.attachmentFileName)
        // Bob fetches the stored bytes raw, and they must match the file byte for byte.
        assertArrayEquals(image, bob.download("attachments/${atBob.attachmentId}/download"))

        val document = "a document\n".repeat(100).toByteArray()
        // A bare chat id with no slash, so upload posts to that chat's attachments path.
        bob.upload(chatId, "notes.txt", "text/plain", document)
        waitUntil { store.messagesFor(chatId).any { it.attachmentFileName == "notes.txt" } }
        val received = store.messagesFor(chatId).single { it.attachmentFileName == "notes.txt" }
        var opened: Uri? = null
        // The callback gives a URI and an error. done(error) ends the await, and the URI is kept
        // for reading the saved bytes.
        assertNull(await { done -> store.downloadAttachment(received) { uri, error -> opened = uri; done(error) } })
        assertArrayEquals(document, app.context.contentResolver.openInputStream(opened!!)!!.use { it.readBytes() })
    }

    /** A download that breaks off partway leaves no file that a later call takes for the downloaded one. */
    @Test
    fun aDownloadThatBreaksOffLeavesNoPartialFile() {
        // Each answer promises a 4 KB chunk, sends half of it and drops the connection.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread {
            // runCatching keeps the loop alive when a connection fails. Once the socket is closed,
            // the loop condition ends the thread.
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Skips the request line and headers up to the blank line, or until the stream
                    // ends and readLine returns null.
                    while (!request.readLine().isNullOrEmpty()) Unit
                    socket.getOutputStream().apply {
                        // use closes the socket right after this flush, and that close is the
                        // cut-off the client sees mid-chunk.
                        write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".toByteArray() + ByteArray(2_048))
                        flush()
                    }
                }
            }
        }.start()
        val base = "http://127.0.0.1:${server.localPort}"
        val root = File(app.context.filesDir, "broken-off")
        // Given its own directory under filesDir, so only these failed downloads can leave files
        // in it.
        val attachments = VaskAttachmentRepository(app.context, { base }, { null }, root)
        try {
            // Run twice, so a second attempt cannot succeed by picking up a partial file left by
            // the first; every call must still fail.
            repeat(2) {
                assertTrue(runCatching { attachments.downloadGroupAttachment("token", "g1", "a1", "photo.jpg") }.isFailure)
                assertTrue(runCatching { attachments.downloadAttachment("token", "a2", "notes.txt", "attachments") }.isFailure)
                assertTrue(runCatching { attachments.downloadLibraryCover("token", "t1") }.isFailure)
            }
            // Nothing counts as an existing download of notes.txt after the broken transfers.
            assertNull(attachments.findExistingDownload("a2", "notes.txt"))
        } finally {
            server.close()
        }
    }

    /** A checklist is published, an item ticked, and Bob sees it ticked. */
    @Test
    fun aChecklistIsPublishedAndAnItemTicked() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        assertNull(await { done -> store.publishChecklist(chatId, "Trip", listOf("Tickets", "Passport"), done) })
        waitUntil { store.messagesFor(chatId).any { it.checklistItems != null } }
        val checklist = store.messagesFor(chatId).single()
        assertEquals("Trip", checklist.checklistTitle)
        val passport = checklist.checklistItems!!.single { it.text == "Passport" }

        // The item is set to checked, and the change must reach Bob's copy of the checklist
        // message.
        store.toggleChecklistItem(chatId, checklist.id, passport.id, true)
        waitUntil { bob.messages(chatId).single().checklistItems.orEmpty().any { it.id == passport.id && it.checked } }
        // The local read waits until no optimistic overrides are pending, so it reflects the
        // server's state.
        waitUntil { !store.hasPendingOverrides }
        assertTrue(store.messagesFor(chatId).single().checklistItems!!.single { it.id == passport.id }.checked)
    }

    /** A chat is muted for an hour and given a wallpaper; the default comes back when both are cleared. */
    @Test
    fun aChatIsMutedAndGivenAWallpaper() {
        val chatId = app.chatWith(app.otherUser("bob"))
        assertFalse(store.isChatMuted(chatId))
        // Muted until one hour from now, then given an end 1 ms in the past, which must read as
        // not muted.
        store.setChatMuteUntil(chatId, System.currentTimeMillis() + 3_600_000)
        assertTrue(store.isChatMuted(chatId))
        store.setChatMuteUntil(chatId, System.currentTimeMillis() - 1)
        assertFalse(store.isChatMuted(chatId))

        // Kept to show that setting a wallpaper raises wallpaperVersion.
        val version = store.wallpaperVersion.value
        val wallpaper = File(app.context.filesDir, "wallpaper.jpg").apply { writeBytes(ByteArray(16)) }
        store.setChatWallpaperUri(chatId, Uri.fromFile(wallpaper).toString())
        assertEquals(Uri.fromFile(wallpaper).toString(), store.chatWallpaperUri(chatId))
        assertTrue(store.wallpaperVersion.value > version)
        // The backend keeps no wallpaper for this chat, so the download answers none.
        var downloaded: ByteArray? = ByteArray(1)
        var finished = false
        store.downloadWallpaper(chatId) { downloaded = it; finished = true }
        waitUntil { finished }
        assertNull(downloaded)
        store.setChatWallpaperUri(chatId, null)
        assertNull(store.chatWallpaperUri(chatId))
    }

    /** A link on loopback is previewed from its page; one elsewhere from the URL itself. */
    @Test
    fun aLinkIsPreviewedFromItsPage() {
        // Port 0 lets the system choose a free port, read back from page.address.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The page has both a title element and og:title. The preview must use the og values, and
        // og:image is given as a relative path.
        page.createContext("/article") { exchange ->
            val html = """<html><head><title>Fallback</title><meta property="og:title" content="Spring in Vask">
                <meta property="og:description" content="What changed"><meta property="og:image" content="/cover.jpg"></head></html>""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, html.size.toLong())
            exchange.responseBody.use { it.write(html) }
        }
        page.start()
        try {
            val url = "http://127.0.0.1:${page.address.port}/article"
            store.loadLinkPreview(url)
            waitUntil { store.linkPreviewFor(url) != null }
            val preview = store.linkPreviewFor(url)!!
            assertEquals("Spring in Vask", preview.title)
            assertEquals("What changed", preview.description)
            // The relative og:image path is resolved against the page's scheme, host and port.
            assertEquals("http://127.0.0.1:${page.address.port}/cover.jpg", preview.imageUrl)
            assertEquals("127.0.0.1", preview.domain)
        } finally {
            page.stop(0)
        }
        store.loadLinkPreview("https://www.example.org/news/today")
        waitUntil { store.linkPreviewFor("https://www.example.org/news/today") != null }
        assertEquals("example.org", store.linkPreviewFor("https://www.example.org/news/today")!!.domain)
    }
}

/** Raw transfers of the other install, as its attachment repository would make them. */
internal fun OtherInstall.download(path: String): ByteArray {
    // The base URL's trailing slashes are trimmed so the joined path has exactly one slash. The
    // whole body is read into memory.
    val connection = URL("${client.baseUrl().trimEnd('/')}/$path").openConnection()
    connection.setRequestProperty("Authorization", "Bearer $token")
    return connection.getInputStream().use { it.readBytes() }
}

internal fun OtherInstall.upload(chatIdOrGroupPath: String, fileName: String, contentType: String, bytes: ByteArray): JSONObject {
    // A path containing a slash is used as given. Otherwise the argument is taken as a chat id and
    // mapped to that chat's attachments path.
    val path = if (chatIdOrGroupPath.contains('/')) chatIdOrGroupPath else "chats/$chatIdOrGroupPath/attachments"
    // A fixed boundary: the uploaded bytes must not contain it, or the multipart body would split
    // there.
    val boundary = "vask-test-boundary"
    val connection = URL("${client.baseUrl().trimEnd('/')}/$path").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    // One file part: the boundary line, the disposition with the file name, the content type, a
    // blank line, the raw bytes, then the closing boundary.
    connection.outputStream.use { out ->
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: $contentType\r\n\r\n".toByteArray())
        out.write(bytes)
        out.write("\r\n--$boundary--\r\n".toByteArray())
    }
    // Any answer other than 200 fails with an IllegalStateException that names the status code.
    check(connection.responseCode == 200) { "upload: HTTP ${connection.responseCode}" }
    // The response body is parsed as a single JSON object and returned to the caller.
    return JSONObject(connection.inputStream.bufferedReader().readText())
}

