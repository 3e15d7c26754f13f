package com.lorranex.android.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.AndroidVaskCryptoService
import com.lorranex.android.data.VaskAuthRepository
import com.lorranex.android.data.VaskChatRepository
import com.lorranex.android.data.VaskContactRepository
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageRepository
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.data.VaskMessageStatus
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.data.messagesFor
import com.lorranex.android.network.VaskBackendClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.VaskBackendStandIn
import stubs.firebase.FirebasePushStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/** Job 52: a pushed message's notification, its inline Reply and Mark read actions, and the icon badge. */
@RunWith(RobolectricTestRunner::class)
class VaskNotificationJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var store: VaskLocalDataStore
    private lateinit var bob: OtherUser
    private lateinit var chatId: String
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        useBackend(context, baseUrl)
        store = VaskLocalDataStore.getInstance(context)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        bob = OtherUser(context, baseUrl, VaskInvitationRepository(store.backendClient()).createInvite(store.sessionToken()!!, 24).code!!, "bob")
        chatId = bob.openChatWith("alice")
        waitUntil { store.realtimeClient.isConnected }
        bob.send(chatId, "Are you coming?")
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
    }

    @After
    fun tearDown() {
        store.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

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
        notificationAction(VaskMessengerNotifications.actionReplyMessage, "  On my way  ")
        val sent = listOf(VaskMessageStatus.ServerAccepted, VaskMessageStatus.Delivered, VaskMessageStatus.Read)
        waitUntil { store.messagesFor(chatId).any { it.sender == VaskMessageSender.Me && it.status in sent } }
        assertEquals("On my way", store.messagesFor(chatId).single { it.sender == VaskMessageSender.Me }.text)
    }

    @Test
    fun markReadFromTheNotificationMarksTheChatsMessagesRead() {
        notificationAction(VaskMessengerNotifications.actionMarkReadMessage)
        waitUntil { store.messagesFor(chatId).single().status == VaskMessageStatus.Read }
    }

    @Test
    fun aMessagePushedToTheDevicesTokenIsShownWithItsText() {
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The delivery receipt goes to the node the node selector last chose: here, the stand-in.
        context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE).edit().putString("vask.node.selectedApiBase", baseUrl).commit()
        val service = Robolectric.buildService(VaskFirebaseMessagingService::class.java).create()
        val fcm = FirebasePushStandIn(service.get())
        backend.services.pushSink = fcm::deliver
        fcm.register()
        waitUntil { backend.devices.values.any { it.pushToken == fcm.token } }

        bob.send(chatId, "Dinner at eight")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitUntil {
            notifications.allNotifications.any { notification ->
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
                    ?.messages?.any { it.text == "Dinner at eight" } == true
            }
        }
        service.destroy()
    }

    @Test
    fun theBadgeCountsUpAndIsSetAbsolutelyFlooredAtZero() {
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

/** Another user on another device, through the app's own repositories and crypto service. */
internal class OtherUser(context: Context, baseUrl: String, invite: String, handle: String) {
    private val client = VaskBackendClient({ baseUrl }, {}, { _, _ -> })
    private val auth = VaskAuthRepository(client) { baseUrl }
    private val crypto = AndroidVaskCryptoService(context.getSharedPreferences("other-user-$handle", Context.MODE_PRIVATE))
    private val account = auth.createAccount(auth.validateInvite(invite), handle, PASSWORD, handle, crypto.loadOrCreateDeviceKeyPair())
    val token = account.sessionToken!!
    private val deviceId = account.device!!.getString("id")
    var contactId: String? = null

    fun openChatWith(lookup: String): String {
        val contact = VaskContactRepository(client).addContact(token, lookup)!!
        contactId = contact.id
        return VaskChatRepository(client).openChat(token, contact.id)!!.id
    }

    fun send(chatId: String, text: String) {
        val recipient = auth.fetchDeviceKeys(token, chatId).first { it.deviceId != deviceId }
        VaskMessageRepository(client).postEncryptedMessage(token, chatId, crypto.encryptText(text, recipient, deviceId).encryptedPayload)
    }

    fun call() = com.lorranex.android.data.VaskCallRepository(client).startCall(token, contactId!!, "audio")
}
