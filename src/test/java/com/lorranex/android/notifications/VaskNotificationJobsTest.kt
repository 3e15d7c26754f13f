/*
 * Checks notification features against ChatJobsHarness. setUp signs the app in, has bob open a
 * chat and send one message, and waits for it to reach the store, so every test starts with
 * exactly one incoming message in chatId. The Reply and Mark read actions are driven by starting
 * VaskReplyService directly, with an intent that carries the action, the chat id and, for Reply,
 * RemoteInput results. The push test routes the backend's push sink into FirebasePushStandIn, so
 * the backend's pushes reach VaskFirebaseMessagingService; it then inspects the posted
 * notifications and started activities. The badge test reads the broadcasts VaskAppBadge sends.
 */
package com.lorranex.android.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.lorranex.android.call.VaskIncomingCallAlertPlayer
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.chat.OtherInstall
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.messagesFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.firebase.FirebasePushStandIn

/** A pushed message's notification, its inline Reply and Mark read actions, and the icon badge; a pushed group call. */
@RunWith(RobolectricTestRunner::class)
class VaskNotificationJobsTest {
    private val harness = ChatJobsHarness()
    private val context = harness.context
    private val backend = harness.backend
    private val baseUrl get() = harness.baseUrl
    private lateinit var store: VaskLocalDataStore
    private lateinit var bob: OtherInstall
    private lateinit var chatId: String

    @Before
    fun setUp() {
        store = harness.start().store
        bob = harness.otherUser("bob")
        chatId = bob.openChatWith("alice")
        bob.send(chatId, "Are you coming?")
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
    }

    @After
    fun tearDown() = harness.stop()

    /**
     * Attaches the reply text under replyInputKey through RemoteInput, so the service reads it
     * from the intent as a notification reply, then creates the service and delivers one start
     * command with flags 0 and start id 1.
     */
    private fun notificationAction(action: String, reply: String? = null): Intent {
        val intent = Intent(context, VaskReplyService::class.java).setAction(action)
            .putExtra(VaskMessengerNotifications.extraChatId, chatId)
        if (reply != null) {
            val input = RemoteInput.Builder(VaskMessengerNotifications.replyInputKey).build()
            RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(VaskMessengerNotifications.replyInputKey, reply) })
        }
        Robolectric.buildService(VaskReplyService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    @Test
    fun aReplyFromTheNotificationIsSentToTheChat() {
        // The spaces around the text check trimming: the assertion below expects the text without
        // them.
        notificationAction(VaskMessengerNotifications.actionReplyMessage, "  On my way  ")
        // Any of these statuses means the server took the message; waiting for a single status
        // would race the receipts that move it on.
        val sent = listOf(VaskMessageStatus.ServerAccepted, VaskMessageStatus.Delivered, VaskMessageStatus.Read)
        waitUntil { store.messagesFor(chatId).any { it.sender == VaskMessageSender.Me && it.status in sent } }
        assertEquals("On my way", store.messagesFor(chatId).single { it.sender == VaskMessageSender.Me }.text)
    }

    @Test
    fun markReadFromTheNotificationMarksTheChatsMessagesRead() {
        notificationAction(VaskMessengerNotifications.actionMarkReadMessage)
        // single() also proves that Mark read sent no message of its own.
        waitUntil { store.messagesFor(chatId).single().status == VaskMessageStatus.Read }
    }

    @Test
    fun aMessagePushedToTheDevicesTokenIsShownWithItsText() {
        // POST_NOTIFICATIONS is granted so the app may post on platform versions that require it.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The delivery receipt goes to the node the node selector last chose: here, the stand-in.
        context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE).edit().putString("vask.node.selectedApiBase", baseUrl).commit()
        // Only create() runs, so the service lives for the whole test and is destroyed at its end.
        val service = Robolectric.buildService(VaskFirebaseMessagingService::class.java).create()
        val fcm = FirebasePushStandIn(service.get())
        backend.services.pushSink = fcm::deliver
        fcm.register()
        // The wait ends once a device on the backend carries fcm.token, so the push for bob's next
        // message has a target.
        waitUntil { backend.devices.values.any { it.pushToken == fcm.token } }

        bob.send(chatId, "Dinner at eight")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Matches on MessagingStyle message text, so any posted notification carrying that message
        // passes.
        waitUntil {
            notifications.allNotifications.any { notification ->
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
                    ?.messages?.any { it.text == "Dinner at eight" } == true
            }
        }

        // A group message's notification is titled with the group; a group call started there opens its incoming call screen.
        val groupId = bob.json("groups", "POST", JSONObject().put("title", "Dinner club").put("memberUserIds", JSONArray().put(store.profile.value.id)))
            .getJSONObject("group").getString("id")
        bob.json("groups/$groupId/messages", "POST", JSONObject().put("text", "Who brings wine?"))
        waitUntil {
            notifications.allNotifications.any { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.conversationTitle?.toString() == "Dinner club" }
        }
        bob.json("groups/$groupId/calls", "POST", JSONObject().put("mediaType", "video"))
        val started = shadowOf(context as android.app.Application)
        // Each call to nextStartedActivity takes one intent and returns null when none is left,
        // which ends the sequence. Each poll consumes the activities started so far and needs only
        // one to match both the group id and the video media type.
        waitUntil { generateSequence { started.nextStartedActivity }.any { it.getStringExtra("vask.extra.GROUP_CHAT_ID") == groupId && it.getStringExtra("vask.extra.MEDIA_TYPE") == "video" } }
        // Stops the incoming-call alert so it does not carry on after the test.
        VaskIncomingCallAlertPlayer.stop(context)
        service.destroy()
    }

    @Test
    fun theBadgeCountsUpAndIsSetAbsolutelyFlooredAtZero() {
        // Worked: apply sets 2 and increment makes 3; apply with -4 floors at 0 and increment then
        // makes 1. broadcastIntents keeps every broadcast, so only the last BADGE_COUNT_UPDATE is
        // read.
        VaskAppBadge.apply(context, 2)
        VaskAppBadge.increment(context)
        val last = shadowOf(context as android.app.Application).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(3, last.getIntExtra("badge_count", -1))
        VaskAppBadge.apply(context, -4)
        VaskAppBadge.increment(context)
        val after = shadowOf(context as android.app.Application).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(1, after.getIntExtra("badge_count", -1))
    }
}
