/*
 * Launches VaskShareActivity with an ACTION_SEND text intent, after ChatJobsHarness has started a
 * store and a second user who opens a chat with alice. The test waits for the share screen to list
 * that chat and taps its row. It then checks that the text arrives as the user's own sent message,
 * that the sent toast shows and that the activity finishes.
 */
package com.lorranex.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.messagesFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Text shared from another app is sent to the chat picked on the share screen. */
@RunWith(RobolectricTestRunner::class)
class VaskShareJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A harness is built for each test instance and its context is read at construction; tearDown
     * stops it after every test.
     */
    private val harness = ChatJobsHarness()
    private val context = harness.context

    @After
    fun tearDown() = harness.stop()

    @Test
    fun sharedTextIsSentToThePickedChat() {
        val store = harness.start().store
        val bob = harness.otherUser("bob")
        val chatId = bob.openChatWith("alice")

        val scenario = ActivityScenario.launch<VaskShareActivity>(
            Intent(context, VaskShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this recipe"),
        )
        // The chat list is fetched by the share screen itself; the row shows the contact or, unknown, the fallback.
        compose.waitUntil(60_000) { store.chats.any { it.id == chatId } }
        // The expected title is worked out the way the row gets it: look up the chat's contactId
        // in the contacts, and use the unknown_sender string when no contact matches.
        val title = store.contacts.firstOrNull { it.id == store.chats.first { c -> c.id == chatId }.contactId }?.displayName
            ?: context.getString(R.string.unknown_sender)
        compose.waitUntil(60_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()
        // Any of these three statuses counts as sent, so a message that is still pending keeps the
        // wait going.
        val sent = listOf(VaskMessageStatus.ServerAccepted, VaskMessageStatus.Delivered, VaskMessageStatus.Read)
        waitUntil { store.messagesFor(chatId).any { it.sender == VaskMessageSender.Me && it.status in sent } }
        // single also proves that exactly one message from Me exists, so the share was not sent
        // twice.
        assertEquals("Look at this recipe", store.messagesFor(chatId).single { it.sender == VaskMessageSender.Me }.text)
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.share_sent) }
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
    }
}
