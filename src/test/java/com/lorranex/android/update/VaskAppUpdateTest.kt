/*
 * Tests VaskAppUpdate's process-wide update state against a VaskBackendStandIn started on a free
 * port, as well as the rule VaskAppUpdateInfo uses to decide whether an update is required. Each
 * test points the app at the backend with useBackend, sets the release the backend advertises with
 * androidRelease, then runs check or launches the app. VaskAppUpdate.state outlives the test, so
 * tearDown advertises the installed version code again and forces a check before it stops the
 * backend.
 */
package com.lorranex.android.update

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.VaskStart.Companion.launchApp
import com.lorranex.android.VaskStart.Companion.screenTexts
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.VaskBackendStandIn
import stubs.backend.androidRelease
import stubs.keystore.AndroidKeyStoreStandIn

/** The update check against the backend stand-in's newest build, and the gate a required update puts up. */
@RunWith(RobolectricTestRunner::class)
class VaskAppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    /**
     * Port 0 lets the system pick a free port, which start returns and which is built into the
     * base URL.
     */
    private val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
    /**
     * The installed build's version code; every advertised release below is set relative to it.
     */
    private val current = VaskAppUpdate.currentVersionCode(context)

    @After
    fun tearDown() {
        // The update state is the process's: the installed build is made the newest again.
        AndroidKeyStoreStandIn.install()
        useBackend(context, baseUrl)
        forgetStore()
        backend.androidRelease(current, 0, false, null)
        // force = true skips the one-minute throttle, so the state is refreshed even right after a
        // test's own check.
        runBlocking { VaskAppUpdate.check(context, force = true) }
        backend.stop()
        forgetStore()
    }

    @Test
    fun aRequiredUpdateFromTheBackendStaysRequiredWhenACheckFails() = runBlocking {
        AndroidKeyStoreStandIn.install()
        useBackend(context, baseUrl)
        // The build the app names in Settings ("Version 0.2.14 (build 84)") is the installed one, not an update.
        backend.androidRelease(84, 84, true, "$baseUrl/app.apk")
        VaskAppUpdate.check(context, force = true)
        assertFalse(VaskAppUpdate.state.value.available(current))

        // current + 1 is both the latest and the minimum, so the update is required without the
        // flag, because the installed code is below the minimum.
        backend.androidRelease(current + 1, current + 1, false, "$baseUrl/app.apk", "Please update")
        VaskAppUpdate.check(context, force = true)
        val info = VaskAppUpdate.state.value
        assertEquals(null, info.error)
        assertTrue(info.required(current))
        assertEquals("Please update", info.messageEn)

        backend.androidRelease(current + 2, current + 1, false, "$baseUrl/app.apk")
        VaskAppUpdate.check(context, force = false) // within a minute of the last check: skipped
        assertEquals(current + 1, VaskAppUpdate.state.value.latestCode)
        // Nothing serves loopback port 1, so the forced check fails; forgetStore drops the store
        // built for the old URL so the new one is used.
        useBackend(context, "http://127.0.0.1:1")
        forgetStore()
        VaskAppUpdate.check(context, force = true)
        assertNotNull(VaskAppUpdate.state.value.error)
        // The failed check keeps the earlier info, so the update is still required even though an
        // error is recorded.
        assertTrue(VaskAppUpdate.state.value.required(current))
    }

    @Test
    fun aRequiredUpdateGatesTheAppAtStart() {
        backend.androidRelease(current + 1, current + 1, true, "$baseUrl/app.apk", "Please update")
        // launchApp returns a Closeable, and use closes the launched app even if an assertion
        // fails.
        launchApp(context, baseUrl).use {
            val title = context.getString(R.string.update_required_title)
            // screenTexts gathers text from the unmerged semantics tree, and the wait gives up
            // after 60 seconds.
            compose.waitUntil(60_000) { title in screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()) }
            assertTrue("Please update" in screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        }
    }

    @Test
    fun anUpdateIsRequiredOnlyWhenNewerAndFlaggedOrBelowTheMinimum() {
        // Latest 5 equals installed 5, so nothing is newer, and neither the flag nor minimum 9
        // makes it required.
        assertFalse(VaskAppUpdateInfo(latestCode = 5, minCode = 9, requiredFlag = true).required(5))
        // Newer, but the flag is unset and 5 is not below the minimum of 5.
        assertFalse(VaskAppUpdateInfo(latestCode = 6, minCode = 5).required(5))
        assertTrue(VaskAppUpdateInfo(latestCode = 6, minCode = 5, requiredFlag = true).required(5))
        // Installed 5 is below the minimum of 6, so the update is required without the flag.
        assertTrue(VaskAppUpdateInfo(latestCode = 7, minCode = 6).required(5))
    }
}
