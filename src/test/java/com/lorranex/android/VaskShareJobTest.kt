package com.lorranex.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.messagesFor
import com.lorranex.android.notifications.OtherUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** Job 54: text shared from another app is sent to the chat picked on the share screen. */
@RunWith(RobolectricTestRunner::class)
class VaskShareJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()

    @After
    fun tearDown() {
        VaskLocalDataStore.getInstance(context).disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    @Test
    fun sharedTextIsSentToThePickedChat() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        val store = VaskLocalDataStore.getInstance(context)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val bob = OtherUser(context, baseUrl, VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!, "bob")
        val chatId = bob.openChatWith("alice")

        ActivityScenario.launch<VaskShareActivity>(
            Intent(context, VaskShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this recipe"),
        ).use { scenario ->
            // The chat list is fetched by the share screen itself; the row shows the contact or, unknown, the fallback.
            compose.waitUntil(10_000) { store.chats.any { it.id == chatId } }
            val title = store.contacts.firstOrNull { it.id == store.chats.first { c -> c.id == chatId }.contactId }?.displayName
                ?: context.getString(R.string.unknown_sender)
            compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(title).performClick()
            val sent = listOf(VaskMessageStatus.ServerAccepted, VaskMessageStatus.Delivered, VaskMessageStatus.Read)
            waitUntil { store.messagesFor(chatId).any { it.sender == VaskMessageSender.Me && it.status in sent } }
            assertEquals("Look at this recipe", store.messagesFor(chatId).single { it.sender == VaskMessageSender.Me }.text)
            waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.share_sent) }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
