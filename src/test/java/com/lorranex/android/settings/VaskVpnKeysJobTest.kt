/*
 * Checks VPN key administration three ways: directly through the store's vpnKeysRepository with
 * the current session token, through VpnKeysScreen rendered by the compose rule, and as a second,
 * non-admin account that the backend refuses. Each test starts the shared ChatJobsHarness in setUp
 * and stops it in tearDown, so every test gets its own store and backend. The screen test learns
 * the codes the screen created by reading the backend's key map under backend.lock, then waits for
 * the UI to show them.
 */
package com.lorranex.android.settings

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorranex.android.R
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.hostedInComponentActivity
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.logoutRemote
import com.lorranex.android.network.VaskHttpException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.vpnDeviceConnects

/** VPN key administration from the VPN keys screen and the repository it uses; the backend decides who is an admin. */
@RunWith(RobolectricTestRunner::class)
class VaskVpnKeysJobTest {
    private val compose = createComposeRule()

    /**
     * The chain hosts the compose rule in a ComponentActivity; compose is declared first because
     * property initializers run in declaration order and the chain needs it.
     */
    @get:Rule
    val rules: RuleChain = hostedInComponentActivity(compose)

    private val harness = ChatJobsHarness()
    private val backend = harness.backend
    /**
     * lateinit because the store only exists once harness.start() has run in setUp.
     */
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        store = harness.start().store
    }

    @After
    fun tearDown() = harness.stop()

    @Test
    fun theAdminIssuesAKeyThenExtendsUnbindsRevokesAndRestoresIt() {
        val keys = store.vpnKeysRepository
        // The harness signs in an admin account; !! fails the test at once if there is no session.
        val token = store.currentSessionToken()!!
        // Two regions and 30 days are passed; maxDevices is not passed here, yet the listed key
        // reports 2.
        val code = keys.create(token, "Mum's phone", listOf("netherlands", "russia"), 30)
        var key = keys.list(token).single()
        assertEquals(code, key.code)
        assertEquals(listOf("netherlands", "russia"), key.regions)
        assertEquals(30, key.daysLeft)
        assertEquals(2, key.maxDevices)
        assertFalse(key.revoked || key.expired)

        // One device binds to the key through the backend's connect call, so the next steps can
        // check that extend keeps the binding.
        assertTrue(backend.vpnDeviceConnects(code, "phone-1", "Pixel 8"))
        keys.extend(token, code, 5)
        key = keys.list(token).single()
        // extend adds to the remaining days: 30 + 5 = 35.
        assertEquals(35, key.daysLeft)
        assertEquals(listOf("Pixel 8"), key.devices.map { it.label })

        // The device is unbound before the revoke, which is why the device list is empty
        // afterwards.
        keys.unbind(token, code, "phone-1")
        keys.revoke(token, code)
        key = keys.list(token).single()
        assertTrue(key.revoked)
        assertTrue(key.devices.isEmpty())

        // Restore, the revoked key's only action, extends it by 90 days and makes it valid again.
        keys.extend(token, code, 90)
        key = keys.list(token).single()
        assertFalse(key.revoked)
        // The 35 days survive the revoke, so the restore gives 35 + 90 = 125.
        assertEquals(125, key.daysLeft)
        // The same device id that was unbound can connect again once the key is restored.
        assertTrue(backend.vpnDeviceConnects(code, "phone-1", "Pixel 8"))
    }

    @Test
    fun twoKeysIssuedFromTheScreenShowTheirNewCodesAndAreBothListed() {
        // The navigation callback is empty because the test never leaves the screen.
        compose.setContent { VpnKeysScreen(store) {} }
        val create = hasText(harness.context.getString(R.string.vpn_create_key))
        // Each name is typed into the only text field and submitted in turn, and the map collects
        // the code the backend assigned to each name.
        val codes = listOf("Mum's phone", "Dad's tablet").map { name ->
            compose.onNode(hasSetTextAction()).performTextInput(name)
            compose.onNode(create).performClick()
            // The backend's key map is shared with its server threads, so it is read under
            // backend.lock; the wait gives up after 60 seconds.
            compose.waitUntil(60_000) { synchronized(backend.lock) { backend.services.vpnKeys.values.any { it.name == name } } }
            val code = synchronized(backend.lock) { backend.services.vpnKeys.values.single { it.name == name }.code }
            // The new code's card and its row in the reloaded list; the screen is idle again.
            compose.waitUntil(60_000) {
                compose.onAllNodesWithText(code).fetchSemanticsNodes().size == 2 &&
                    compose.onAllNodes(create and isEnabled()).fetchSemanticsNodes().size == 1 &&
                    compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
            code
        }
        // The first key's code is still shown after the second key is issued.
        compose.onNodeWithText(codes[0]).assertExists()
    }

    @Test
    fun anAccountThatIsNotAnAdminIsRefused() {
        // An invite valid for 24 hours, created by the admin, lets a second account sign up.
        val invite = VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!
        // The admin logs out first, so the activation below makes bob's session the current one.
        await { done -> store.logoutRemote { done(null) } }
        assertNull(await { done -> store.activateRemote(invite, "bob", PASSWORD, "Bob", null, done) })
        // The repository surfaces the backend's refusal as VaskHttpException carrying the status
        // code.
        val refused = assertThrows(VaskHttpException::class.java) { store.vpnKeysRepository.list(store.currentSessionToken()!!) }
        assertEquals(403, refused.statusCode)
    }
}
