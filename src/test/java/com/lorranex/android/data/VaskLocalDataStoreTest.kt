/*
 * Exercises VaskLocalDataStore end to end under Robolectric against a local backend server started
 * for each test. The tests cover invite sign-up, logout and login, invite reuse, socket delivery
 * from a second install, persistence across a new singleton, and backend URL selection. setUp
 * installs the keystore and HTTP patches, starts the backend and writes Custom environment
 * settings before it obtains the store, so the store talks to this backend. Asynchronous store
 * calls are driven through await, which pumps the main looper until the callback fires. tearDown
 * disconnects realtime, stops the backend and clears the singleton, and other test classes import
 * the companion's helpers.
 */
package com.lorranex.android.data

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.chat.OtherInstall
import com.lorranex.android.ui.VaskBackendEnvironmentMode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** The store as the app creates it, against the backend stand-in, with the Backend environment set to Custom. */
@RunWith(RobolectricTestRunner::class)
class VaskLocalDataStoreTest {
    /**
     * The application context, from which the store, its shared preferences and its files
     * directory are all reached.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new server per test instance; tearDown stops it, so no state carries over between tests.
     */
    private val backend = VaskBackendStandIn()
    private lateinit var baseUrl: String
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        // start gets 0 and INVITE, and its return value becomes the port, so baseUrl names the
        // port the server actually listens on.
        baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        // Written before getInstance below, so the store it returns already points at this
        // backend, as theCustomEnvironmentSetsTheBaseEveryClientCalls checks.
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
    }

    @After
    fun tearDown() {
        // The socket is closed before the server stops, and forgetStore comes last so the next
        // test's getInstance builds a fresh store.
        store.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    @Test
    fun signUpWithTheInviteThenLogOutAndLogIn() {
        // await yields null on success and a string resource id on failure; the handle is given as
        // "Alice" but the profile reports "alice".
        assertNull(await { done -> store.activateRemote(INVITE, "Alice", PASSWORD, "Alice A", null, done) })
        assertTrue(store.activationComplete.value)
        assertTrue(store.sessionTokenAvailable.value)
        assertEquals("alice", store.profile.value.handle)
        assertNotNull(store.currentDeviceId.value)

        // logoutRemote's callback carries no result, so done(null) only ends the wait.
        await { done -> store.logoutRemote { done(null) } }
        assertFalse(store.activationComplete.value)
        assertFalse(store.sessionTokenAvailable.value)
        // A wrong password is reported through R.string.invalid_handle_or_password rather than
        // null, and leaves the session signed out.
        assertEquals(R.string.invalid_handle_or_password, await { done -> store.loginRemote("alice", "wrong-password", done) })
        assertNull(await { done -> store.loginRemote("alice", PASSWORD, done) })
        assertTrue(store.activationComplete.value)
        assertEquals("Alice A", store.profile.value.displayName)
    }

    @Test
    fun aWrongInviteIsRefusedAndTheFirstInviteWorksOnlyOnce() {
        // An unknown code is refused with R.string.invalid_invite_code and does not mark the store
        // activated.
        assertEquals(R.string.invalid_invite_code, await { done -> store.activateRemote("NOT-AN-INVITE-1", "alice", PASSWORD, "Alice", null, done) })
        assertFalse(store.activationComplete.value)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // Not awaited; the refusal that follows comes from INVITE having been used, not from an
        // open session.
        store.logoutRemote()
        assertEquals(R.string.invalid_invite_code, await { done -> store.activateRemote(INVITE, "bob", PASSWORD, "Bob", null, done) })
    }

    @Test
    fun aMessageFromAContactArrivesOverTheSocketDecrypted() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // A fresh invite is issued with the session token so a second account can sign up against
        // the same backend.
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        val bob = OtherInstall.signUp(context, baseUrl, invite, "bob")
        val chatId = bob.openChatWith("alice")
        // The message is sent only after the store's socket is connected.
        waitUntil { store.realtimeClient.isConnected }

        bob.send(chatId, "Hello, Alice")

        // Delivery is asynchronous; waitUntil keeps idling the main looper until the chat's list
        // fills.
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
        val message = store.messagesFor(chatId).single()
        assertEquals("Hello, Alice", message.text)
        // A message sent by the other account is stored as coming from a contact, with its text
        // already decrypted.
        assertEquals(VaskMessageSender.Contact, message.sender)
    }

    @Test
    fun aCachedTranslationIsKeptAcrossARestart() {
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        store.cacheMessageTranslation("m1", "de", "Hallo")
        // The cache reaches vask-local-data.json asynchronously; restarting before the text is on
        // disk would load a file without it.
        waitUntil { File(context.filesDir, "vask-local-data.json").readText().contains("Hallo") }

        // Disconnecting, clearing the singleton and calling getInstance again stands for a process
        // restart, so the value must come back from the file.
        store.disconnectRealtime()
        forgetStore()
        store = VaskLocalDataStore.getInstance(context)
        assertEquals("Hallo", store.cachedMessageTranslation("m1", "de"))
    }

    @Test
    fun whatContactsMessagesAndVaultItemsCarryIsKeptAcrossARestart() {
        // One fixed timestamp serves every time field, so equality checks after reload compare
        // like with like.
        val at = "2025-01-01T10:00:00Z"
        val bot = VaskContact(id = "k1", targetUserId = "u1", displayName = "Books", handle = "books", nodePreference = "eu", isBot = true, botType = "books")
        val music = VaskMusicCardPayload("/Band/Song.mp3", "Song", "Band", true)
        val table = VaskTablePayload("Prices", listOf("Item", "Cost"), listOf(listOf("Tea", "2")))
        val poll = VaskWellnessPollPayload(listOf(VaskWellnessPollItem("mood", "How are you?", listOf("Good", "Bad"))))
        val links = VaskProviderLinksPayload(listOf(VaskProviderLinkItem("Shop", "https://shop.example/book")))
        store.contactController.replaceLocal(listOf(bot))
        store.messageController.replaceLocal(
            listOf(
                VaskMessage(id = "m1", chatId = "c1", kind = VaskMessageKind.Text, text = "Hello", editedAt = at, pinnedAt = at, createdAt = at),
                VaskMessage(id = "m2", chatId = "c1", kind = VaskMessageKind.Text, deletedAt = at, createdAt = at),
                VaskMessage(id = "m3", chatId = "c1", kind = VaskMessageKind.MusicCard, musicCardPayload = music, createdAt = at),
                VaskMessage(id = "m4", chatId = "c1", kind = VaskMessageKind.Text, tablePayload = table, createdAt = at),
                VaskMessage(id = "m5", chatId = "c1", kind = VaskMessageKind.Text, wellnessPollPayload = poll, createdAt = at),
                VaskMessage(id = "m6", chatId = "c1", kind = VaskMessageKind.Text, providerLinksPayload = links, createdAt = at),
            ),
        )
        store.vaultController.replaceLocal(listOf(VaskVault(id = "v1", title = "Papers")), listOf(VaskVaultItem("i1", "v1", "file", fileName = "report.pdf")))
        // Called directly with nothing awaited; the assertions below rely on the file holding
        // these records once forgetStore has run.
        store.save()

        forgetStore()
        store = VaskLocalDataStore.getInstance(context)
        assertEquals(bot, store.contacts.single())
        val messages = store.getMessages().associateBy { it.id }
        // m1 was given edited and pinned times but no deletion time, so the reloaded triple is at,
        // at, null.
        assertEquals(listOf(at, at, null), messages.getValue("m1").let { listOf(it.editedAt, it.pinnedAt, it.deletedAt) })
        assertEquals(at, messages.getValue("m2").deletedAt)
        assertEquals(music, messages.getValue("m3").musicCardPayload)
        assertEquals(table, messages.getValue("m4").tablePayload)
        assertEquals(poll, messages.getValue("m5").wellnessPollPayload)
        assertEquals(links, messages.getValue("m6").providerLinksPayload)
        assertEquals("report.pdf", store.vaultItemsFor("v1").single().fileName)
    }

    @Test
    fun theCustomEnvironmentSetsTheBaseEveryClientCalls() {
        assertEquals(baseUrl, store.backendApiBaseUrl())
        assertEquals(baseUrl.replace("http://", "ws://"), store.backendWsBaseUrl())
        assertEquals(baseUrl, store.backendClient().baseUrl())
        store.setCustomBackendApiBaseUrl(" http://127.0.0.1:9/ ")
        assertEquals("http://127.0.0.1:9/", store.backendClient().baseUrl())
        // Production mode ignores the custom base and switches to the fixed https and wss hosts.
        store.setBackendEnvironmentMode(VaskBackendEnvironmentMode.Production)
        assertEquals("https://api.vask.example", store.backendApiBaseUrl())
        assertEquals("wss://api.vask.example", store.backendWsBaseUrl())
    }

    companion object {
        const val INVITE = "WELCOME-INVITE-1"
        const val PASSWORD = "correct-horse-7"

        fun useBackend(context: Context, baseUrl: String) {
            // commit writes synchronously, so the settings are on disk before any store instance
            // is created.
            context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE).edit()
                .putString("backendEnvironmentMode", "Custom")
                .putString("customBackendApiBaseUrl", baseUrl)
                .commit()
        }

        /**
         * [compose] hosts its content in androidx.activity.ComponentActivity; the package manager is
         * told of it first, as the resource APK's manifest does not name it.
         */
        fun hostedInComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
            // Runs before the compose rule, because the chain makes this resource the outer rule.
            override fun before() {
                val app = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            }
        }).around(compose)

        /** The store is a process singleton; each test starts with a new one, as a new process would. */
        fun forgetStore() {
            // The private static instance field is cleared by reflection, so the next getInstance
            // constructs a new store.
            VaskLocalDataStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // Compose applies state written outside a composition from a task it posts to the main looper
            // and posts no other until that one runs; one dropped with the test's looper would leave the
            // state of every later test unapplied, and their compose rules never idle.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * Runs the main looper until [condition] holds; the app's work runs on its own threads. The
         * timeout only ends a test that will never get there, even on a busy machine.
         */
        fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
            // The deadline is fixed once; with the 10 ms sleep each pass, a condition that never
            // holds fails after about timeoutMs.
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition()) {
                // check throws IllegalStateException with "timed out", failing the test instead of
                // looping forever.
                check(System.currentTimeMillis() < end) { "timed out" }
                // Idling runs the callbacks posted to the main looper, and the sleep gives the
                // app's own threads time to progress.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** Starts an asynchronous call and waits for the result it reports. */
        fun await(call: (done: (Int?) -> Unit) -> Unit): Int? {
            // A null result means success, so finished separates "no answer yet" from a null
            // answer.
            var result: Int? = null
            var finished = false
            call { result = it; finished = true }
            waitUntil { finished }
            return result
        }
    }
}
