package com.lorranex.android.onboarding

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.VaskBackendStandIn

/** Jobs 1 to 7 (account and onboarding) from the app's start, against the backend stand-in, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaskAccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var backend = VaskBackendStandIn()
    private var port = 0
    private lateinit var app: ActivityScenario<MainActivity>

    private val store get() = VaskLocalDataStore.getInstance(context)
    private fun text(res: Int) = context.getString(res)

    @Before
    fun setUp() {
        port = backend.start(0, INVITE)
    }

    @After
    fun tearDown() {
        runCatching { app.close() }
        VaskLocalDataStore.peekInstance()?.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    private fun start() {
        app = VaskStart.launchApp(context, "http://127.0.0.1:$port")
        compose.waitForIdle()
    }

    private fun type(label: Int, value: String) {
        val field = compose.onNode(hasSetTextAction() and hasText(text(label)))
        field.performTextClearance()
        field.performTextInput(value)
    }

    private fun button(label: Int) = compose.onNode(hasClickAction() and hasText(text(label))).performClick()

    private fun shows(value: String) {
        waitUntil { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun logInOnASecondInstallStaysSignedInAcrossARestartAndSignsOut() {
        start()
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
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
        assertTrue(store.activationComplete.value)
        assertEquals("Alice", store.profile.value.displayName)

        await { done -> store.logoutRemote { done(null) } }
        shows(text(R.string.i_have_an_account))
    }

    @Test
    fun anExpiredSessionGoesBackToOnboarding() {
        start()
        assertEquals(null, await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        app.close()
        forgetStore()
        backend.stop()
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
        assertEquals(null, await { done -> store.syncProfileRemote("Alice Liddell", null, done) })
        assertEquals("Alice Liddell", store.profile.value.displayName)
        val token = store.sessionToken()!!
        val invites = VaskInvitationRepository(store.backendClient())
        waitUntil { store.backendClient().authenticatedJson("", "GET", token).getJSONObject("user").getString("displayName") == "Alice Liddell" }

        val invite = invites.createInvite(token, 24)
        invites.revokeInvite(token, invite.id)
        assertEquals("revoked", invites.listInvites(token).single { it.id == invite.id }.status)
    }
}
