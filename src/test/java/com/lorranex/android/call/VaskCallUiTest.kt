/*
 * Drives the call screens and the pure call helpers under Robolectric, with the Compose rule run
 * inside the chain built from it. Each test takes the store singleton from setUp, seeds its
 * profile, call list or call controller state directly, then renders one composable or activity
 * and checks both what is shown and what state a click changes. The helpers for history, duration
 * and elapsed time are checked against fixed timestamps. Overlays that tick and animate run with
 * the main clock stepped by hand. After each test the realtime socket is disconnected and then
 * forgetStore is called.
 */
package com.lorranex.android.call

import android.content.ComponentName
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.VaskRoomHistoryEntry
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.data.VaskVoiceCallStatus
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.VaskTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The call screens as a person sees them: the Calls tab's history with a missed call and its
 * filter, the remote-control request dialog, and the rules under them (the history order and the
 * missed filter, the call timer).
 */
@RunWith(RobolectricTestRunner::class)
class VaskCallUiTest {
    /**
     * Not annotated as a rule itself: it takes effect only through the chain built from it below,
     * so it must be handed to that chain.
     */
    private val compose = createComposeRule()

    /**
     * The chain is the class's only rule, so every setContent call runs inside whatever the chain
     * sets up around this compose rule.
     */
    @get:Rule
    val rules: RuleChain = VaskLocalDataStoreTest.hostedInComponentActivity(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        store = VaskLocalDataStore.getInstance(context)
    }

    @After
    fun tearDown() {
        // GroupIncomingCallActivity reconnects the realtime socket, as the app does.
        store.disconnectRealtime()
        // Runs after the disconnect, so the socket is closed on the store it belongs to before
        // that store is forgotten.
        VaskLocalDataStoreTest.forgetStore()
    }

    /**
     * Display names follow the ids: ME shows as "Me" and any other id as "Bob". By default a call
     * is audio and has no start or end time.
     */
    private fun call(
        id: String,
        caller: String,
        callee: String,
        status: VaskVoiceCallStatus,
        createdAt: String,
        mediaType: String = "audio",
        startedAt: String? = null,
        endedAt: String? = null,
    ) = VaskVoiceCall(
        id = id,
        callerUserId = caller,
        calleeUserId = callee,
        mediaType = mediaType,
        status = status,
        callerDisplayName = if (caller == ME) "Me" else "Bob",
        calleeDisplayName = if (callee == ME) "Me" else "Bob",
        startedAt = startedAt,
        endedAt = endedAt,
        createdAt = createdAt,
    )

    @Test
    fun historyIsNewestFirstAndTheMissedFilterKeepsOnlyCallsMissedHere() {
        val missedHere = call("c1", BOB, ME, VaskVoiceCallStatus.Missed, "2025-01-01T10:00:00Z")
        val unansweredByBob = call("c2", ME, BOB, VaskVoiceCallStatus.Missed, "2025-01-01T11:00:00Z")
        // c3 is created earliest (09:00) but started at 12:00, and it heads the list below, so a
        // call with a start time is placed by that start.
        val answered = call(
            "c3", BOB, ME, VaskVoiceCallStatus.Ended, "2025-01-01T09:00:00Z",
            startedAt = "2025-01-01T12:00:00Z", endedAt = "2025-01-01T12:01:05Z",
        )
        val room = VaskRoomHistoryEntry(
            VaskGroupCall(id = "r1", startedBy = BOB, status = "ended", startedAt = "2025-01-01T10:30:00Z"),
            groupTitle = "Team",
        )

        // Traced by time: c3 at 12:00, c2 at 11:00, r1 at 10:30, c1 at 10:00, newest first. Each
        // key carries a call: or room: prefix by kind.
        val all = buildCallsHistory(listOf(missedHere, unansweredByBob, answered), listOf(room), ME, "all")
        assertEquals(listOf("call:c3", "call:c2", "room:r1", "call:c1"), all.map { it.key })

        // Both c1 and c2 have status Missed, but only c1 had ME as callee. c2 was ME's own
        // outgoing call that went unanswered, and the room entry is dropped as well, so one key
        // remains.
        val missed = buildCallsHistory(listOf(missedHere, unansweredByBob, answered), listOf(room), ME, "missed")
        assertEquals(listOf("call:c1"), missed.map { it.key })
        assertTrue(missedHere.isMissedFor(ME))
        assertFalse(unansweredByBob.isMissedFor(ME))
    }

    @Test
    fun timerCountsFromTheAnchorOrFromTheStart() {
        assertEquals("00:00", formatCallDuration(0))
        assertEquals("01:05", formatCallDuration(65))
        // 3725 s is 3600 + 120 + 5: hours appear only from the first hour on and are not padded,
        // while minutes and seconds always take two digits.
        assertEquals("1:02:05", formatCallDuration(3725))
        // Created and started at the same instant, so the no-anchor case below counts from
        // 10:00:00Z.
        val active = call("c", BOB, ME, VaskVoiceCallStatus.Active, "2025-01-01T10:00:00Z", startedAt = "2025-01-01T10:00:00Z")
        // Anchor: captured at t=10 000 ms when 90 s had passed; 5.5 s later it reads 95 s.
        assertEquals(95L, callElapsedSeconds(active, 10_000L to 90L, 15_500L))
        // No anchor: the call's own start.
        val start = java.time.Instant.parse("2025-01-01T10:00:00Z").toEpochMilli()
        // A (0, 0) pair is read as no anchor here: 42 000 ms past startedAt gives 42 s.
        assertEquals(42L, callElapsedSeconds(active, 0L to 0L, start + 42_000L))
        // Not started yet.
        assertEquals(0L, callElapsedSeconds(active.copy(startedAt = null), 0L to 0L, start))
    }

    @Test
    fun callsTabShowsAMissedCallAsMissedAndFiltersToIt() {
        // The profile id must be ME before rendering, so c1 (callee ME) shows as missed and c3
        // (caller ME) as outgoing.
        store.profile.value = store.profile.value.copy(id = ME)
        // Cleared so the list holds exactly the two calls seeded below.
        store.calls.clear()
        store.calls.addAll(
            listOf(
                call("c1", BOB, ME, VaskVoiceCallStatus.Missed, "2025-01-01T10:00:00Z"),
                call(
                    "c3", ME, BOB, VaskVoiceCallStatus.Ended, "2025-01-01T09:00:00Z", mediaType = "video",
                    startedAt = "2025-01-01T09:00:05Z", endedAt = "2025-01-01T09:01:10Z",
                ),
            ),
        )
        // The callbacks only record. The test checks that New call asks for Contacts and nothing
        // else.
        val navigated = mutableListOf<Screen>()
        val tabs = mutableListOf<VaskTab>()
        compose.setContent { CallsScreen(store, onNavigate = { navigated += it }, onTabSelected = { tabs += it }) }

        compose.onNodeWithTag("callHistoryRow:c1").assertIsDisplayed()
        compose.onNodeWithTag("callHistoryRow:c3").assertIsDisplayed()
        compose.onNodeWithText("Missed call", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Outgoing · video", substring = true).assertIsDisplayed()

        compose.onNodeWithText("Missed").performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("callHistoryRow:c1").assertIsDisplayed()
        // c3 is shown to be gone by counting its subtitle nodes, which must be zero once the
        // Missed filter is on.
        assertEquals(0, compose.onAllNodesWithText("Outgoing · video", substring = true).fetchSemanticsNodes().size)

        // Returns to All before New call, so the navigation list must end with exactly one
        // Contacts entry.
        compose.onNodeWithText("All").performClick()
        compose.onNodeWithContentDescription("New call").performClick()
        assertEquals(listOf<Screen>(Screen.Contacts), navigated)
    }

    @Test
    fun remoteControlRequestIsAskedAndDenied() {
        val active = call("c9", ME, BOB, VaskVoiceCallStatus.Active, "2025-01-01T10:00:00Z")
        // The dialog reads the requester from the controller, so both the active call and the
        // pending name are set before setContent.
        store.callController.activeCall.value = active
        store.callController.pendingRemoteControlRequest.value = "Bob"
        compose.setContent { RemoteControlRequestDialog(store) }

        compose.onNodeWithText("Remote control request").assertIsDisplayed()
        compose.onNodeWithText("Bob asks to control your screen", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Deny").performClick()
        compose.waitForIdle()

        // Deny clears the pending request, records "declined", leaves the grant false, and the
        // dialog leaves the composition.
        assertNull(store.callController.pendingRemoteControlRequest.value)
        assertEquals("declined", store.callController.remoteControlLastStatus.value)
        assertFalse(store.callController.remoteControlGranted.value)
        assertEquals(0, compose.onAllNodesWithText("Remote control request").fetchSemanticsNodes().size)
        // Reset so the active call does not carry over on the store into later tests.
        store.callController.activeCall.value = null
    }

    @Test
    fun voiceCallOverlayShowsTheTimerAndMutes() {
        store.profile.value = store.profile.value.copy(id = ME)
        // Started 65 s ago, matching the anchor of now and 65 s passed in the line below.
        val active = call("c5", ME, BOB, VaskVoiceCallStatus.Active, "2025-01-01T10:00:00Z", startedAt = java.time.Instant.now().minusSeconds(65).toString())
        store.callController.activeCall.value = active
        store.callController.callStatusRes.value = com.lorranex.android.R.string.active
        store.callController.callMuted.value = false
        // The overlays tick every second and animate forever: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent { ActiveCallOverlay(store, active, System.currentTimeMillis() to 65L) }
        compose.mainClock.advanceTimeBy(100)

        compose.onNodeWithText("Bob").assertIsDisplayed()
        compose.onNodeWithContentDescription("Mute").assertIsDisplayed()
        compose.onNodeWithContentDescription("Hang up").assertIsDisplayed()
        // Only the prefix 01:0 is checked: with about 65 s elapsed the timer reads 01:05 or a few
        // seconds later, depending on how long the test takes.
        compose.onNodeWithText("01:0", substring = true).assertIsDisplayed()
        compose.onNodeWithContentDescription("Mute").performClick()
        compose.mainClock.advanceTimeBy(100)
        // The mute click flips the store's muted flag from the false set above.
        assertTrue(store.callMuted.value)
        store.callController.activeCall.value = null
    }

    /** The local preview dragged to the bottom stays on screen when the call's area turns landscape. */
    @Test
    fun theVideoPreviewIsKeptInsideTheAreaAfterItShrinks() {
        store.profile.value = store.profile.value.copy(id = ME)
        val active = call("c7", ME, BOB, VaskVoiceCallStatus.Active, "2025-01-01T10:00:00Z", mediaType = "video")
        // Kept in snapshot state so the test can shrink the Box later and the surface is laid out
        // again in the new size.
        var area by mutableStateOf(DpSize(320.dp, 460.dp))
        compose.mainClock.autoAdvance = false
        compose.setContent {
            Box(Modifier.size(area)) {
                ActiveVideoCallSurface(store, active, System.currentTimeMillis() to 0L, null, true, true, null, null, {}, {}, null, {})
            }
        }
        compose.mainClock.advanceTimeBy(100)
        // The preview is found through its switch camera button, whose content description comes
        // from the app's string resources.
        val flip = compose.onNodeWithContentDescription(context.getString(com.lorranex.android.R.string.switch_camera))
        // A 2 000 px downward swipe pushes the preview as far down as the 460 dp area lets it.
        flip.performTouchInput { swipe(center, center + Offset(0f, 2_000f)) }
        compose.mainClock.advanceTimeBy(100)

        // The height drops from 460 dp to 250 dp while the preview sits at the bottom.
        area = DpSize(320.dp, 250.dp)
        // The state was written outside composition, so its change is applied here before the
        // clock step lets the surface recompose.
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(100)
        // Bounds are reported in pixels, so the 250 dp limit is converted with the test density
        // before comparing.
        val bottom = with(compose.density) { 250.dp.toPx() }
        assertTrue(flip.fetchSemanticsNode().boundsInRoot.bottom <= bottom)
    }

    @Test
    fun minimizedBarExpandsTheCall() {
        val active = call("c6", ME, BOB, VaskVoiceCallStatus.Active, "2025-01-01T10:00:00Z")
        store.callMinimized.value = true
        // The overlays tick every second and animate forever: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        // An anchor of 3 s makes the timer read 00:03; the prefix 00:0 allows for a few more
        // seconds passing.
        compose.setContent { MinimizedCallBar(store, active, System.currentTimeMillis() to 3L) }
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("00:0", substring = true).assertIsDisplayed()
        compose.onNodeWithContentDescription("Expand call").performClick()
        compose.mainClock.advanceTimeBy(100)
        assertFalse(store.callMinimized.value)
    }

    @Test
    fun incomingCallOverlayOffersAcceptAndDecline() {
        store.profile.value = store.profile.value.copy(id = ME)
        val ringing = call("c7", BOB, ME, VaskVoiceCallStatus.Ringing, "2025-01-01T10:00:00Z")
        // The overlays tick every second and animate forever: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent { IncomingCallOverlay(store, ringing) }
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Bob").assertIsDisplayed()
        compose.onNodeWithText("Accept").assertIsDisplayed()
        compose.onNodeWithText("Decline").assertIsDisplayed()
    }

    @Test
    fun groupIncomingCallActivityShowsTheInvitationAndClosesOnDecline() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Registers the activity with the shadow package manager so Robolectric can resolve and
        // build it from an explicit intent.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, GroupIncomingCallActivity::class.java))
        val open = android.content.Intent(app, GroupIncomingCallActivity::class.java)
            .setAction(GroupIncomingCallActivity.ACTION_OPEN)
            .putExtra(GroupIncomingCallActivity.EXTRA_GROUP_CHAT_ID, "")
            .putExtra(GroupIncomingCallActivity.EXTRA_CALL_ID, "room-1")
            .putExtra(GroupIncomingCallActivity.EXTRA_MEDIA_TYPE, "video")
        // setup drives the activity through create, start and resume with the open intent.
        val controller = org.robolectric.Robolectric.buildActivity(GroupIncomingCallActivity::class.java, open).setup()
        // While it is open, the activity is published as currentInstance.
        assertTrue(GroupIncomingCallActivity.currentInstance === controller.get())
        assertFalse(controller.get().isFinishing)

        // The decline intent carries only the call id and is delivered to the running activity
        // through onNewIntent.
        controller.newIntent(
            android.content.Intent(app, GroupIncomingCallActivity::class.java)
                .setAction(GroupIncomingCallActivity.ACTION_DECLINE)
                .putExtra(GroupIncomingCallActivity.EXTRA_CALL_ID, "room-1"),
        )
        assertTrue(controller.get().isFinishing)
        // Once destroyed, the activity no longer appears as currentInstance.
        controller.pause().stop().destroy()
        assertNull(GroupIncomingCallActivity.currentInstance)
    }

    private companion object {
        const val ME = "user-me"
        const val BOB = "user-bob"
    }
}
