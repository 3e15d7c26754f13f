/*
 * Drives group chats end to end under Robolectric, mixing three kinds of action against one
 * server. The first is store and controller calls wrapped in await, for the signed-in user. The
 * second is raw JSON requests made as other users from the harness. The third is Compose taps once
 * launchApp has opened MainActivity. createGroup is the shared setup: it waits both for the
 * creation callback and for the group to appear in store.groups. UI steps go through shows and
 * tap, which advance the Compose clock themselves, so they keep working after the call test stops
 * the clock's automatic advance.
 */
package com.lorranex.android.chat

import android.Manifest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.VaskStart.Companion.launchApp
import com.lorranex.android.call.VaskGroupCallController
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskGroupChatRepository
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageKind
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Alice creates a group with Bob, they chat in it, Alice manages it, and they
 * talk in group calls through LiveKit (the LiveKit server stand-in of the backend stand-in): one
 * Bob starts and the app's group page joins, then one the group page starts.
 */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    /**
     * JUnit builds a new instance of the test class for each test method, so every test gets its
     * own harness, started in setUp and stopped in tearDown.
     */
    private val app = ChatJobsHarness()
    /**
     * These two are getters rather than stored values: each use reads app.store anew, so nothing
     * is taken from the harness while the instance is being built, before setUp has run start.
     */
    private val store get() = app.store
    private val groups get() = store.groupChatController

    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stays null in tests that never open the UI; tearDown closes the activity only when a test
     * launched one.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    @Before fun setUp() { app.start() }
    @After fun tearDown() { screen?.close(); app.stop() }

    /** Whether the screen shows a node that [matcher] finds, once its clock has moved on. */
    private fun shows(matcher: SemanticsMatcher): Boolean {
        // Moving the clock 100 ms lets pending recompositions and animations land before the tree
        // is read; once autoAdvance is turned off, these steps are how the clock moves inside
        // waitUntil loops.
        compose.mainClock.advanceTimeBy(100)
        // Counting nodes does not throw on zero matches, unlike an assertion, so waitUntil can
        // poll it.
        return compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the first (or the last: a menu's) control showing [text], once the screen shows it. */
    private fun tap(text: String, last: Boolean = false) {
        // Requiring a click action skips non-clickable text that carries the same words.
        val control = hasText(text) and hasClickAction()
        waitUntil { shows(control) }
        // With last set it takes the final match, which the group-call test uses twice in a row to
        // reach entries that share the chat's text.
        compose.onAllNodes(control).let { if (last) it.onLast() else it.onFirst() }.performClick()
    }

    private fun createGroup(title: String, vararg members: OtherInstall): VaskGroupChat {
        // Each member is first made a chat partner of the store's user through the harness.
        members.forEach { app.chatWith(it) }
        var group: VaskGroupChat? = null
        // await yields the error handed to done, so assertNull means creation succeeded; the group
        // is kept in the same callback, before done runs.
        assertNull(await { done -> groups.createGroup(title, members.map { it.userId }) { g, error -> group = g; done(error) } })
        // The callback and the store's list are separate; waiting here means later lookups by id
        // in store.groups find the group.
        waitUntil { store.groups.any { it.id == group!!.id } }
        return group!!
    }

    @Test
    fun aGroupIsCreatedAndBothMembersChatInIt() {
        val bob = app.otherUser("bob")
        val group = createGroup("Weekend", bob)
        // The creator is a member too, so the set holds both ids; mapNotNull drops members that
        // carry no user id.
        assertEquals(setOf(app.store.profile.value.id, bob.userId), group.members.mapNotNull { it.userId }.toSet())
        // Read from the server as Bob: the new group is the first of his groups.
        assertTrue(bob.json("groups").getJSONArray("items").getJSONObject(0).getString("title") == "Weekend")

        assertNull(await { done -> store.sendTextRemote("Who is in?", group.id, onResult = done) })
        assertEquals("Who is in?", bob.json("groups/${group.id}/messages").getJSONArray("items").getJSONObject(0).getString("text"))

        // Bob posts straight to the server; the message reaches the store asynchronously, hence
        // the wait.
        bob.json("groups/${group.id}/messages", "POST", JSONObject().put("text", "Me"))
        waitUntil { groups.messages(group.id).any { it.text == "Me" } }
        // single also fails if the message were listed twice.
        assertEquals(bob.userId, groups.messages(group.id).single { it.text == "Me" }.authorId)

        // Bob has fetched Alice's message, so its menu's Read by names him.
        screen = launchApp(app.context, app.baseUrl)
        compose.onNodeWithText("Continue").performClick()
        tap("Weekend")
        waitUntil { shows(hasText("Who is in?")) }
        // A long press opens the message's menu, where the Read by entry is found through its
        // string resource.
        compose.onNodeWithText("Who is in?").performTouchInput { longClick() }
        tap(app.context.getString(R.string.read_by))
        // Only a node inside a dialog counts, so Bob's name elsewhere on the screen cannot end the
        // wait.
        waitUntil { shows(hasAnyAncestor(isDialog()) and hasText("Bob")) }

        // A video shows in the group as a file.
        val clip = File(app.context.filesDir, "clip.mp4").apply { writeBytes(ByteArray(2_000)) }
        // The clip is two thousand zero bytes; the check below looks only at the file name and the
        // message kind.
        assertNull(await { done -> store.uploadAttachment(Uri.fromFile(clip), clip.name, "video/mp4", group.id, null, done) })
        assertEquals(VaskMessageKind.File, groups.chatMessages(group.id, store.profile.value.id).single { it.attachmentFileName == "clip.mp4" }.kind)
    }

    @Test
    fun aGroupIsRenamedGainsAMemberAndLosesOne() {
        val bob = app.otherUser("bob")
        val carol = app.otherUser("carol")
        val group = createGroup("Team", bob)

        // The callback always calls done(null), so the outcome is kept in error; starting non-null
        // means assertNull passes only if the callback stored null.
        var error: String? = "not called"
        await { done -> groups.renameGroup(group.id, "Team Vask") { _, e -> error = e; done(null) } }
        assertNull(error)
        assertEquals("Team Vask", store.groups.single { it.id == group.id }.title)
        // Checked twice: in the store's list and in the server's copy as Bob reads it.
        assertEquals("Team Vask", bob.json("groups/${group.id}").getJSONObject("group").getString("title"))

        app.chatWith(carol)
        await { done -> groups.addMembers(group.id, listOf(carol.userId)) { _, e -> error = e; done(null) } }
        assertNull(error)
        assertTrue(store.groups.single { it.id == group.id }.members.any { it.userId == carol.userId })

        // Bob leaves on his own device; Alice's list learns of it over the socket.
        bob.json("groups/${group.id}/members/${bob.userId}", "DELETE")
        waitUntil { store.groups.single { it.id == group.id }.members.none { it.userId == bob.userId } }
        // Two remain, Alice and Carol, since Carol was added and Bob removed.
        assertEquals(2, store.groups.single { it.id == group.id }.members.size)
    }

    @Test
    fun aGroupCallIsStartedFromTheGroupPageJoinedThroughLiveKitLeftAndEnded() {
        // Granted on the Robolectric application before the app starts, so the app's microphone
        // permission check passes.
        shadowOf(app.context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val bob = app.otherUser("bob")
        val group = createGroup("Team", bob)
        screen = launchApp(app.context, app.baseUrl)
        compose.onNodeWithText("Continue").performClick()
        // The group's chat, its header's menu and the group's page.
        tap("Team")
        tap("Team", last = true)
        tap("Team", last = true)

        // Bob's install: the store is this process's singleton (Alice's), so his call goes through
        // a controller of his own, as his group page would run it.
        val bobCalls = VaskGroupCallController(app.context, Handler(Looper.getMainLooper()), { bob.token }, VaskGroupChatRepository(bob.client))
        var error: String? = "not called"
        await { done -> bobCalls.startCall(group.id) { _, e -> error = e; done(null) } }
        assertNull(error)
        // The call held is the one joined, which lists Bob among those in it.
        assertTrue(bobCalls.isInRoom(bob.userId))
        // The id is kept to tell this call apart from the one Alice starts later.
        val call = bobCalls.activeCall!!
        // Alice's socket brings her the started call before she has joined it; her Join still joins.
        val alice = store.groupCallController
        // Matched by id, so a different call does not end the wait.
        waitUntil { alice.activeCall?.id == call.id }
        // The call screen ticks every second without end: from here its clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        // tap still works with the clock held, because shows advances it by 100 ms on every poll.
        tap("Join")
        waitUntil { alice.liveKit.connectionState == "connected" }
        // Bob must see exactly one remote participant, known by display name.
        waitUntil { bobCalls.liveKit.remoteParticipants.map { it.displayName } == listOf("Alice") }
        // A tile is keyed by the participant's user id, which finds its contact and avatar.
        waitUntil { alice.liveKit.remoteParticipants.map { it.identity } == listOf(bob.userId) }
        waitUntil { shows(hasText("Bob")) }
        // Bob's tile plus Alice herself make two.
        compose.onNodeWithText("2 in the call").assertExists()

        // leaveCall reports no error, so done is called with null directly.
        await { done -> bobCalls.leaveCall(group.id, call.id) { done(null) } }
        waitUntil { alice.liveKit.remoteParticipants.isEmpty() }
        // The last one out ends the call, and the screen closes.
        compose.onNodeWithContentDescription("Leave").performClick()
        waitUntil { !shows(hasContentDescription("Leave")) }
        assertEquals("disconnected", alice.liveKit.connectionState)

        // Back on the group page, its Call button starts a call of Alice's own, which ends as she leaves it alone.
        tap("Call")
        // A differing id shows this is a new call rather than a rejoin of the first.
        waitUntil { alice.liveKit.connectionState == "connected" && alice.activeCall!!.id != call.id }
        waitUntil { shows(hasContentDescription("Leave")) }
        compose.onNodeWithContentDescription("Leave").performClick()
        waitUntil { !shows(hasContentDescription("Leave")) }
        val calls = bob.json("group-calls").getJSONArray("items")
        // Exactly two calls exist on the server and both ended: the one Bob started and the one
        // started from the group page.
        assertEquals(listOf("ended", "ended"), (0 until calls.length()).map { calls.getJSONObject(it).getString("status") })
    }
}
