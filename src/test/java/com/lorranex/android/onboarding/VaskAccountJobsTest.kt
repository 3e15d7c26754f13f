/*
 * Runs account flows through MainActivity under a Compose rule that has no content of its own,
 * with the app launched by VaskStart.launchApp against a VaskBackendStandIn started on a free port
 * for each test. The helpers find controls by their visible text: type clears and refills a
 * labelled field, click waits for a clickable node, and shows and gone poll for text. Tests that
 * only need an account call activateRemote on the store instead of going through the screens. A
 * restart is simulated by closing the activity and calling forgetStore, so the next start builds a
 * new store from what was saved. tearDown disconnects whatever store exists, stops the backend and
 * forgets the store, so no instance carries over.
 */
package com.lorranex.android.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.VaskStart
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.logoutRemote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.VaskBackendStandIn

/** Account and onboarding from the app's start, against the backend stand-in, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaskAccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A var because anExpiredSessionGoesBackToOnboarding swaps in a new backend on the same port.
     */
    private var backend = VaskBackendStandIn()
    /**
     * The port backend.start(0, ...) returned, kept so every launch and the replacement backend
     * use it.
     */
    private var port = 0
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * A getter rather than a stored value, so after forgetStore the next access returns the new
     * instance.
     */
    private val store get() = VaskLocalDataStore.getInstance(context)
    private fun text(res: Int) = context.getString(res)

    @Before
    fun setUp() {
        port = backend.start(0, INVITE)
    }

    @After
    fun tearDown() {
        // app is lateinit, so reading it throws if start never ran; runCatching lets teardown
        // continue.
        runCatching { app.close() }
        // peekInstance may return null, and the safe call then skips the disconnect.
        VaskLocalDataStore.peekInstance()?.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    private fun start() {
        // launchApp points the app at the local backend; waitForIdle lets the first composition
        // settle before any node lookup.
        app = VaskStart.launchApp(context, "http://127.0.0.1:$port")
        compose.waitForIdle()
    }

    private fun type(label: Int, value: String) {
        // A field is found by its label text; clearing it first replaces an earlier value, such as
        // the rejected invite code.
        val field = compose.onNode(hasSetTextAction() and hasText(text(label)))
        field.performTextClearance()
        field.performTextInput(value)
    }

    private fun button(label: Int) = click(text(label))

    /** Waits for the control to be there, brings it into view and clicks it. */
    private fun click(label: String) {
        // Text or content description is matched, so icon buttons found by description work as
        // well as text buttons.
        val control = hasClickAction() and (hasText(label) or hasContentDescription(label))
        waitUntil { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        // Only a control inside a scrolling parent can be scrolled to; the others are already in view.
        runCatching { compose.onNode(control).performScrollTo() }
        compose.onNode(control).performClick()
        compose.waitForIdle()
    }

    private fun shows(value: String) {
        waitUntil { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun gone(value: String) {
        waitUntil { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    private fun signedUp() {
        start()
        // Signs up through the store instead of the screens; await must return null, meaning no
        // error.
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
    }

    @Test
    fun signUpThroughTheOnboardingScreensWithTheInviteCode() {
        start()
        button(R.string.create_account)
        // SHORT fails on the client with enter_invite_code_error, while NOT-AN-INVITE-1 passes
        // this step and fails only at account creation with invalid_invite_code.
        type(R.string.invite_code, "SHORT")
        button(R.string.continue_text)
        shows(text(R.string.enter_invite_code_error))
        type(R.string.invite_code, "NOT-AN-INVITE-1")
        button(R.string.continue_text)
        // Typed as @Alice but read back below as alice, so the leading @ is dropped and the case
        // lowered.
        type(R.string.handle, "@Alice")
        // A short password stops creation with enter_password_error before the invite is ever
        // checked.
        type(R.string.password, "short")
        type(R.string.display_name, "Alice")
        button(R.string.create_account)
        shows(text(R.string.enter_password_error))
        type(R.string.password, PASSWORD)
        button(R.string.create_account)
        shows(text(R.string.invalid_invite_code))
        assertFalse(store.activationComplete.value)

        // Going back keeps the handle, password and name, so after the right code only Continue
        // and Create account are pressed.
        button(R.string.back)
        type(R.string.invite_code, INVITE)
        button(R.string.continue_text)
        button(R.string.create_account)
        waitUntil { store.activationComplete.value }
        assertEquals("alice", store.profile.value.handle)
        assertEquals("Alice", store.profile.value.displayName)
        shows(WELCOME)
    }

    @Test
    fun theWelcomeCardGoesOnContinueAndStaysAwayOnlyWhenAsked() {
        signedUp()
        shows(WELCOME)
        click(CONTINUE)
        gone(WELCOME)

        // Continue alone hides the card only until the next restart, where it shows again.
        app.close()
        forgetStore()
        start()
        shows(WELCOME)
        click(DONT_SHOW_AGAIN)
        click(CONTINUE)
        gone(WELCOME)

        // With Don't show again chosen, the card stays gone after this restart.
        app.close()
        forgetStore()
        start()
        // Waiting for the You tab first proves the screen has loaded, so gone(WELCOME) cannot pass
        // on an empty screen.
        shows(text(R.string.tab_you))
        gone(WELCOME)
    }

    @Test
    fun aNewProfilePhotoIsPickedAndUploaded() {
        signedUp()
        click(CONTINUE)
        button(R.string.tab_you)
        button(R.string.profile)
        button(R.string.edit_profile)
        button(R.string.change_photo)
        val photo = File(context.cacheDir, "picked.png")
        // A 64 by 48 PNG in the cache dir is the image the picker returns.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo)
        // The picker that change_photo started is answered by hand: its intent is taken and fed
        // back with RESULT_OK and the file's Uri.
        app.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        button(R.string.save)
        waitUntil { store.profile.value.avatarUrl != null }

        val saved = File(Uri.parse(store.profile.value.avatarLocalUri).path!!)
        // avatarUrl is a path on the backend, fetched with the session token as a Bearer header;
        // its bytes must equal the local saved copy's.
        val connection = URL("http://127.0.0.1:$port/${store.profile.value.avatarUrl}").openConnection()
        connection.setRequestProperty("Authorization", "Bearer ${store.sessionToken()}")
        assertTrue(saved.readBytes().contentEquals(connection.getInputStream().use { it.readBytes() }))
    }

    @Test
    fun logInOnASecondInstallStaysSignedInAcrossARestartAndSignsOut() {
        start()
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // Signing up and logging out leaves an account on the backend; forgetting the store makes
        // the next start begin with no session.
        await { done -> store.logoutRemote { done(null) } }
        app.close()
        forgetStore()

        start()
        compose.onNodeWithText(text(R.string.i_have_an_account)).performClick()
        type(R.string.handle, "@Alice")
        type(R.string.password, "wrong-password")
        button(R.string.log_in)
        shows(text(R.string.invalid_handle_or_password))
        type(R.string.password, PASSWORD)
        button(R.string.log_in)
        waitUntil { store.activationComplete.value }

        app.close()
        forgetStore()
        start()
        // Asserted without waiting right after the restart, so the login must have been saved.
        assertTrue(store.activationComplete.value)
        assertEquals("Alice", store.profile.value.displayName)

        await { done -> store.logoutRemote { done(null) } }
        // Logout brings the UI back to onboarding, shown by the i_have_an_account entry.
        shows(text(R.string.i_have_an_account))
    }

    @Test
    fun anExpiredSessionGoesBackToOnboarding() {
        start()
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        app.close()
        forgetStore()
        backend.stop()
        // A new VaskBackendStandIn on the same port holds none of the old sessions, so the saved
        // token no longer works and the app returns to onboarding.
        backend = VaskBackendStandIn()
        backend.start(port, INVITE)

        start()
        waitUntil { !store.activationComplete.value }
        shows(text(R.string.create_account))
    }

    @Test
    fun editTheProfileNameAndCreateAndRevokeAnInvite() {
        start()
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // The local profile already holds the new name when the callback fires, while the backend
        // copy is polled through an authenticated GET.
        assertEquals(null, await { done -> store.syncProfileRemote("Alice Liddell", null, done) })
        assertEquals("Alice Liddell", store.profile.value.displayName)
        val token = store.sessionToken()!!
        val invites = VaskInvitationRepository(store.backendClient())
        waitUntil { store.backendClient().authenticatedJson("", "GET", token).getJSONObject("user").getString("displayName") == "Alice Liddell" }

        val invite = invites.createInvite(token, 24)
        invites.revokeInvite(token, invite.id)
        // A revoked invite stays in the list with status revoked rather than being removed.
        assertEquals("revoked", invites.listInvites(token).single { it.id == invite.id }.status)
    }

    /**
     * These are matched as literal screen text, not string resources.
     */
    private companion object {
        const val WELCOME = "Misha's messenger"
        const val CONTINUE = "Continue"
        const val DONT_SHOW_AGAIN = "Don't show again"
    }
}
