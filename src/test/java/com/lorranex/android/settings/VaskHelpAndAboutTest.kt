/*
 * Robolectric Compose tests that drive the Help and About screens against a started
 * ChatJobsHarness, whose backend records the support tickets it receives. The harness is started
 * before each test to supply the store and stopped after it. The Help test swaps in a fake
 * activity result registry so that the screenshot picker returns a registered content URI at once,
 * then checks the recorded tickets and the confirmation text. The About test waits for the
 * reset-local-setup entry to appear.
 */
package com.lorranex.android.settings

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.hostedInComponentActivity
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A support ticket sent from the Help screen, and the About screen's developer section. */
@RunWith(RobolectricTestRunner::class)
class VaskHelpAndAboutTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = hostedInComponentActivity(compose)

    /**
     * The context and backend are read from the harness at construction, before start is called;
     * the store exists only after start, hence lateinit.
     */
    private val harness = ChatJobsHarness()
    private val context = harness.context
    private val backend = harness.backend
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        store = harness.start().store
    }

    @After
    fun tearDown() = harness.stop()

    @Test
    fun aSupportTicketIsSentFromTheHelpScreen() {
        // The photo picker hands back a screenshot at once, as a content URI whose stream is watched.
        val shot = Uri.parse("content://media/external/images/media/7")
        val shotClosed = AtomicBoolean(false)
        // The stream holds 1,000 bytes, and close is overridden to set a flag so the test can
        // check that the screen closes the stream after reading it.
        shadowOf(context.contentResolver).registerInputStream(shot, object : ByteArrayInputStream(ByteArray(1_000) { it.toByte() }) {
            override fun close() { shotClosed.set(true); super.close() }
        })
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Ignores the contract and input and dispatches the URI synchronously, so every
                // launch through this registry returns the screenshot with no picker UI.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, shot)
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { HelpScreen(store) {} } }
        compose.onNode(hasSetTextAction()).performTextInput("The call drops after a minute")
        compose.onNodeWithText(context.getString(R.string.send)).performScrollTo().performClick()
        // Polls for up to 60 s for any node whose text contains "Sent".
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Sent", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // single() fails if the backend recorded zero tickets or more than one.
        val ticket = backend.services.tickets.single()
        assertEquals("The call drops after a minute", ticket.getString("text"))
        // The confirmation joins an em dash with the first 8 characters of the ticket id.
        compose.onNodeWithText("Sent \u2014 ticket ${ticket.getString("id").take(8)}").assertExists()

        // A screenshot alone, without a message, is a ticket too.
        compose.onNodeWithText(context.getString(R.string.add_screenshot)).performScrollTo().performClick()
        compose.onNodeWithText(context.getString(R.string.send)).performScrollTo().performClick()
        // The size check is needed because the first "Sent" text may still be showing, so waiting
        // on the text alone could pass at once.
        compose.waitUntil(60_000) { backend.services.tickets.size == 2 && compose.onAllNodesWithText("Sent", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The ticket's screenshot field must equal the 1,000 bytes registered above.
        assertEquals(1_000, backend.services.tickets[1].getInt("screenshot"))
        assertTrue("the screenshot's stream is closed once read", shotClosed.get())
    }

    @Test
    fun theDevelopmentSectionShowsForAnAccountTheBackendFlagsAsDeveloper() {
        compose.setContent { AboutScreen(store, {}, {}) }
        val reset = context.getString(R.string.reset_local_setup)
        // Passes once the reset text appears, and fails by timeout after 60 s otherwise.
        compose.waitUntil(60_000) { compose.onAllNodesWithText(reset).fetchSemanticsNodes().isNotEmpty() }
    }
}
