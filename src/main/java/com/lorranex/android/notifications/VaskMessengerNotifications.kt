/*
 * Builds and posts every notification the app shows: one-to-one and group incoming calls, missed
 * calls, chat messages, reactions, and the conversation after an inline reply. Each show method
 * except showSentReply first calls ensureChannels and checks the notification permission. It then
 * builds PendingIntents whose request codes and notification ids come from requestCode, a hash of
 * the call or chat id plus a per-purpose salt, so a given call or chat always maps to the same ids
 * and later cancel calls can find them. A message is posted twice: a placeholder at once, then
 * real text from a background thread, with the shown text kept in a private preferences file for
 * showSentReply. Handled incoming calls are recorded in another preferences file for six hours so
 * showIncomingCall does not ring again for them.
 */
package com.lorranex.android.notifications

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.VaskApplication
import com.lorranex.android.call.GroupIncomingCallActivity
import com.lorranex.android.call.IncomingCallActivity
import com.lorranex.android.call.VaskIncomingCallAlertPlayer
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessageSender
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import kotlin.math.absoluteValue

object VaskMessengerNotifications {
    /**
     * Channel for ringing calls; ensureChannels gives it high importance, no sound and vibration,
     * and both one-to-one and group calls post to it.
     */
    private const val incomingCallChannelId = "vask_incoming_calls_full_screen_v2"
    /**
     * Channel shared by message, sent-reply and reaction notifications.
     */
    private const val messageChannelId = "vask_messages"
    /**
     * Channel used only by showMissedCall.
     */
    private const val missedCallChannelId = "vask_missed_calls"

    /**
     * Action strings set on the intents built here; the activities and VaskReplyService that
     * receive them match on these exact values and read the extras named below.
     */
    const val actionOpenChat = "com.lorranex.android.action.OPEN_CHAT"
    const val actionReplyMessage = "com.lorranex.android.action.REPLY_MESSAGE"
    const val actionMarkReadMessage = "com.lorranex.android.action.MARK_MESSAGE_READ"
    const val actionOpenCall = "com.lorranex.android.action.OPEN_CALL"
    const val actionAnswerCall = "com.lorranex.android.action.ANSWER_CALL"
    const val actionDeclineCall = "com.lorranex.android.action.DECLINE_CALL"
    const val actionOpenMissedCall = "com.lorranex.android.action.OPEN_MISSED_CALL"
    /**
     * The group-call actions use a shorter prefix than the actions above, so receivers must
     * compare against these constants and not assume one naming scheme.
     */
    const val actionOpenGroupCall = "vask.action.OPEN_GROUP_CALL"
    const val actionAnswerGroupCall = "vask.action.ANSWER_GROUP_CALL"
    const val actionDeclineGroupCall = "vask.action.DECLINE_GROUP_CALL"
    const val extraChatId = "vask.extra.CHAT_ID"
    const val extraMessageId = "vask.extra.MESSAGE_ID"
    const val extraGroupChatId = "vask.extra.GROUP_CHAT_ID"
    const val extraMediaType = "vask.extra.MEDIA_TYPE"
    /**
     * Key under which the reply action's RemoteInput hands the typed text to VaskReplyService.
     */
    const val replyInputKey = "vask.extra.REPLY_TEXT"
    const val extraCallId = "vask.extra.CALL_ID"

    /**
     * Creates the three channels the app posts to; it runs at the start of each show method, and
     * when all channels exist it costs only three lookups.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Returns early only when all three exist; a single missing channel resets all three,
        // which also discards any sound, importance or other changes the user made to the two that
        // were still present.
        if (manager.getNotificationChannel(incomingCallChannelId) != null &&
            manager.getNotificationChannel(messageChannelId) != null &&
            manager.getNotificationChannel(missedCallChannelId) != null
        ) return
        // When a channel is missing, every channel is deleted and recreated so the settings below apply.
        manager.deleteNotificationChannel(incomingCallChannelId)
        manager.deleteNotificationChannel(messageChannelId)
        manager.deleteNotificationChannel(missedCallChannelId)

        val notificationChannel = NotificationChannel(
            messageChannelId,
            "Messages",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Vask message notifications"
            // Private visibility hides the message content on a secure lock screen.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        val missedCallChannel = NotificationChannel(
            missedCallChannelId,
            "Missed calls",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Missed Vask call alerts"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        }
        // The incoming-call ringtone is played by VaskIncomingCallAlertPlayer,
        // so the channel itself has no sound.
        val incomingCallChannel = NotificationChannel(
            incomingCallChannelId,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming Vask call alerts"
            // Public visibility lets the full call alert show on the lock screen, unlike the two
            // private channels.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(null, null)
            enableVibration(true)
            // Timings in milliseconds: start at once, vibrate for 400, then pause for 400.
            vibrationPattern = longArrayOf(0, 400, 400)
        }

        manager.createNotificationChannel(incomingCallChannel)
        manager.createNotificationChannel(notificationChannel)
        manager.createNotificationChannel(missedCallChannel)
    }

    /**
     * Rings for a one-to-one call: starts the alert player and posts an ongoing CallStyle
     * notification whose tap, full-screen, answer and decline intents all target one activity
     * chosen by the lock state. The notification id is callNotificationId(callId), which
     * cancelIncomingCall recomputes to remove it.
     */
    fun showIncomingCall(context: Context, callId: String) {
        // Never re-show a ringing notification for a call the user already
        // answered, declined or missed.
        if (isIncomingCallHandled(context, callId)) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "staleIncomingCallSuppressed")
            // Only the first eight characters of the call id go to diagnostics.
            VaskMessengerRuntimeDiagnosticsStore.markString(context, "staleIncomingCallIdPrefix", callId.take(8))
            return
        }
        ensureChannels(context)
        if (!notificationsAllowed(context)) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", false)
            return
        }
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", true)
        VaskMessengerRuntimeDiagnosticsStore.markDeviceState(context)
        // Ringing is started here because the channel has no sound; cancelIncomingCall is the call
        // that stops it.
        VaskIncomingCallAlertPlayer.start(context)

        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The lock state is read once, when the alert is posted; if the device is unlocked while
        // it rings, the intents still target IncomingCallActivity. A missing KeyguardManager
        // counts as unlocked.
        val deviceLocked = keyguardManager?.isKeyguardLocked == true
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallDeviceLocked", deviceLocked)

        // Locked devices open IncomingCallActivity, unlocked ones MainActivity.
        val fullScreenComponentName = if (deviceLocked) {
            IncomingCallActivity::class.java
        } else {
            MainActivity::class.java
        }
        // Locked: NEW_TASK and SINGLE_TOP only, so IncomingCallActivity starts without clearing
        // other activities; unlocked: the MainActivity flags that reuse its existing instance.
        val baseFlags = if (deviceLocked) {
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } else {
            mainActivityFlags()
        }
        // Salts 1, 2 and 3 give the open, answer and decline intents their own request codes.
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code and intent, so a
        // re-posted call never reuses an old one. FLAG_IMMUTABLE keeps the call id extra fixed.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 1),
            Intent(context, fullScreenComponentName).apply {
                action = actionOpenCall
                putExtra(extraCallId, callId)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val answerPendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 2),
            Intent(context, fullScreenComponentName).apply {
                action = actionAnswerCall
                putExtra(extraCallId, callId)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val declinePendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 3),
            Intent(context, fullScreenComponentName).apply {
                action = actionDeclineCall
                putExtra(extraCallId, callId)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // CallStyle needs a Person; here it always carries the fixed name, since this method
        // receives only the call id.
        val caller = Person.Builder()
            .setName("Vask")
            .setImportant(true)
            .build()

        // Ongoing and not auto-cancelled, so tapping does not dismiss it; it stays until its id is
        // cancelled. The same open intent serves as both content and full-screen intent.
        val notificationBuilder = NotificationCompat.Builder(
            context,
            incomingCallChannelId
        )
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(context.getString(R.string.incoming_call_notification_title))
            .setContentText(context.getString(R.string.incoming_call_notification_text))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(openPendingIntent, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    declinePendingIntent,
                    answerPendingIntent
                )
            )
        val notification = notificationBuilder.build()

        // Salt 100 keeps the notification id apart from the request codes of this call's
        // PendingIntents.
        NotificationManagerCompat.from(context).notify(callNotificationId(callId), notification)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallNotificationShown")
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallNotificationStyle", "call")
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallNotificationCategory", "call")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallFullScreenIntentConfigured")
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallFullScreenIntentTarget", "incoming_call_activity")
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallContentIntentTarget", "incoming_call_activity")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallTapCallIdPresent", true)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "answerActionVisible")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "declineActionVisible")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallRingtoneRequested")
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "incomingCallVibrationRequested")
    }

    /**
     * Group version of showIncomingCall with the same lock-state choice and CallStyle layout.
     * Every intent also carries the group chat id and media type, the intents use salts 6, 7 and
     * 8, and the notification id uses salt 9. Unlike showIncomingCall, it does not check the
     * handled-call record first.
     */
    fun showGroupIncomingCall(
        context: Context,
        groupChatId: String,
        callId: String,
        mediaType: String,
        groupTitle: String? = null
    ) {
        ensureChannels(context)
        if (!notificationsAllowed(context)) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", false)
            return
        }
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", true)
        // Starts the same alert player as one-to-one calls; cancelGroupIncomingCall below does not
        // stop it.
        VaskIncomingCallAlertPlayer.start(context)

        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // As for one-to-one calls, the lock state is read only once and a missing KeyguardManager
        // counts as unlocked.
        val deviceLocked = keyguardManager?.isKeyguardLocked == true
        val fullScreenComponentName = if (deviceLocked) {
            GroupIncomingCallActivity::class.java
        } else {
            MainActivity::class.java
        }
        val baseFlags = if (deviceLocked) {
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } else {
            mainActivityFlags()
        }

        val openPendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 6),
            Intent(context, fullScreenComponentName).apply {
                action = actionOpenGroupCall
                putExtra(extraGroupChatId, groupChatId)
                putExtra(extraCallId, callId)
                putExtra(extraMediaType, mediaType)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val answerPendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 7),
            Intent(context, fullScreenComponentName).apply {
                action = actionAnswerGroupCall
                putExtra(extraGroupChatId, groupChatId)
                putExtra(extraCallId, callId)
                putExtra(extraMediaType, mediaType)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val declinePendingIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 8),
            Intent(context, fullScreenComponentName).apply {
                action = actionDeclineGroupCall
                putExtra(extraGroupChatId, groupChatId)
                putExtra(extraCallId, callId)
                putExtra(extraMediaType, mediaType)
                flags = baseFlags
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The call style shows the group title when it is given and not blank, otherwise the
        // generic group-call string; the content title is always the generic string.
        val caller = Person.Builder()
            .setName(groupTitle?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.incoming_group_call_title))
            .setImportant(true)
            .build()

        val notification = NotificationCompat.Builder(context, incomingCallChannelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(context.getString(R.string.incoming_group_call_title))
            .setContentText(context.getString(R.string.incoming_group_call_text))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(openPendingIntent, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    declinePendingIntent,
                    answerPendingIntent
                )
            )
            .build()

        // Notification id is requestCode(callId, 9), the same value cancelGroupIncomingCall
        // computes.
        NotificationManagerCompat.from(context).notify(requestCode(callId, 9), notification)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "groupIncomingCallNotificationShown")
    }

    /**
     * Removes only the group call notification, by its salt-9 id. cancelIncomingCall would not
     * match it, since it uses salt 100, and the alert player is not touched here.
     */
    fun cancelGroupIncomingCall(context: Context, callId: String) {
        NotificationManagerCompat.from(context).cancel(requestCode(callId, 9))
    }

    /**
     * Handles one message push. It returns early when permission is missing or the chat is muted.
     * Otherwise it posts the placeholder conversation, adds to the app badge when the app is in
     * the background, and starts the background refresh when a chat id is known.
     */
    fun showMessage(
        context: Context,
        chatId: String?,
        messageId: String?,
        senderName: String? = null,
        isGroup: Boolean = false,
        groupTitle: String? = null
    ) {
        ensureChannels(context)
        if (!notificationsAllowed(context)) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", false)
            return
        }
        val prefs = context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
        // A chat is muted while its stored muteUntil_ time in milliseconds is later than now; a
        // missing key reads as 0, so such a chat is never muted, and a null chat id skips the
        // check.
        if (chatId != null && prefs.getLong("muteUntil_$chatId", 0L) > System.currentTimeMillis()) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "messageNotificationMuted")
            return
        }
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", true)
        VaskMessengerRuntimeDiagnosticsStore.markDeviceState(context)
        // A blank sender name counts as none, so the notification falls back to the generic name.
        val sender = senderName?.takeIf { it.isNotBlank() }
        // Post a placeholder first; the refresh below replaces it with the
        // received message text.
        postMessageNotification(context, chatId, messageId, sender, body = null, isGroup = isGroup, groupTitle = groupTitle)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "messageNotificationShown")
        // Every background push adds one to the badge, even though later messages for a chat
        // replace the same notification.
        if (!VaskApplication.isForeground()) {
            VaskAppBadge.increment(context)
        }

        // Load the received message in the background and update the notification.
        if (chatId != null) {
            refreshMessagePreview(context, chatId, messageId, sender, isGroup, groupTitle)
        }
    }

    /**
     * Posts a plain text notification for a reaction, with the same permission and mute checks as
     * showMessage but no diagnostics when refused; tapping opens the chat without a message id.
     */
    fun showReaction(
        context: Context,
        chatId: String?,
        senderName: String?,
        emoji: String
    ) {
        ensureChannels(context)
        if (!notificationsAllowed(context)) return
        val prefs = context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
        if (chatId != null && prefs.getLong("muteUntil_$chatId", 0L) > System.currentTimeMillis()) return

        val text = context.getString(R.string.reaction_notification_body, emoji)
        val notification = NotificationCompat.Builder(context, messageChannelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(senderName?.takeIf { it.isNotBlank() } ?: "Vask")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(messageContentIntent(context, chatId, null))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // All reactions share one fixed id, so each replaces the previous reaction notification
        // whatever chat it came from; runCatching swallows any failure thrown by notify.
        runCatching { NotificationManagerCompat.from(context).notify(reactionNotificationId, notification) }
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "reactionNotificationShown")
    }

    /**
     * Fixed id used only by showReaction.
     */
    private const val reactionNotificationId = 7401

    /**
     * Posts (or updates, since the id is stable per chat) the conversation
     * notification. Called twice: a generic placeholder as soon as the push
     * arrives, and then the real received text once the local store has it.
     */
    private fun postMessageNotification(
        context: Context,
        chatId: String?,
        messageId: String?,
        senderName: String?,
        body: String?,
        isGroup: Boolean = false,
        groupTitle: String? = null
    ) {
        // A null body selects the placeholder string, as in the first post made by showMessage.
        val displayBody = body ?: context.getString(com.lorranex.android.R.string.message_notification_placeholder)
        val remotePerson = Person.Builder().setName(senderName ?: "Vask").build()
        // MessagingStyle is owned by the device user; the received message is attributed to a
        // separate Person named after the sender or the fallback.
        val messagingStyle = NotificationCompat.MessagingStyle(deviceUserPerson(context))
            .setGroupConversation(isGroup)
            .addMessage(displayBody, System.currentTimeMillis(), remotePerson)
        // Only group conversations with a non-blank title get a conversation title.
        if (isGroup && !groupTitle.isNullOrBlank()) {
            messagingStyle.conversationTitle = groupTitle
        }

        // Tap, reply and mark-read all carry the chat id; with a null chat id their request codes
        // fall back to the shared "message" key.
        val notificationBuilder = NotificationCompat.Builder(context, messageChannelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setStyle(messagingStyle)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(messageContentIntent(context, chatId, messageId))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(messageReplyAction(context, chatId))
            .addInvisibleAction(messageMarkReadAction(context, chatId))

        // The body actually shown, the placeholder included, is saved per chat so showSentReply
        // can rebuild the conversation; a missing sender is saved as an empty string, which
        // showSentReply reads back as no sender.
        if (chatId != null) {
            previewPrefs(context).edit()
                .putString(lastReceivedTextKey(chatId), displayBody)
                .putString(lastReceivedSenderKey(chatId), senderName ?: "")
                .apply()
        }
        // messageNotificationId ignores the message id, so each post for a chat replaces the
        // previous one; that is how the refresh overwrites the placeholder.
        NotificationManagerCompat.from(context).notify(
            messageNotificationId(chatId, messageId),
            notificationBuilder.build()
        )
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "messageNotificationStyle", "messaging")
    }

    /**
     * After a reply is sent from the notification, rewrite the conversation so
     * it shows the device user's reply appended to the last received message
     * (like a messenger), and keep the Reply inline action for the next one.
     */
    fun showSentReply(context: Context, chatId: String, replyText: String) {
        val prefs = previewPrefs(context)
        // Whatever postMessageNotification saved last for the chat: this can still be the
        // placeholder if the refresh never found the text, and it is null if the chat never had a
        // notification.
        val receivedText = prefs.getString(lastReceivedTextKey(chatId), null)
        val receivedSender = prefs.getString(lastReceivedSenderKey(chatId), null)?.takeIf { it.isNotBlank() }

        val devicePerson = deviceUserPerson(context)
        val messagingStyle = NotificationCompat.MessagingStyle(devicePerson)
        // With nothing saved, the rebuilt conversation shows only the reply.
        if (!receivedText.isNullOrBlank()) {
            // The received message is stamped one second before the reply so it sorts above it.
            messagingStyle.addMessage(
                receivedText,
                System.currentTimeMillis() - 1_000L,
                Person.Builder().setName(receivedSender ?: "Vask").build()
            )
        }
        messagingStyle.addMessage(replyText, System.currentTimeMillis(), devicePerson)

        // Same setup as postMessageNotification, but without group flag or conversation title and
        // with no message id on the tap intent; it posts under the same per-chat id, so it
        // replaces the conversation in place.
        val notificationBuilder = NotificationCompat.Builder(context, messageChannelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setStyle(messagingStyle)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(messageContentIntent(context, chatId, null))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(messageReplyAction(context, chatId))
            .addInvisibleAction(messageMarkReadAction(context, chatId))
        NotificationManagerCompat.from(context).notify(
            messageNotificationId(chatId, null),
            notificationBuilder.build()
        )
    }

    /**
     * Opens the chat in MainActivity. The request code depends only on the chat id, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so a tap delivers the
     * extras of the latest post for that chat.
     */
    private fun messageContentIntent(
        context: Context,
        chatId: String?,
        messageId: String?
    ) = PendingIntent.getActivity(
        context,
        requestCode(chatId ?: "message", 4),
        Intent(context, MainActivity::class.java).apply {
            action = actionOpenChat
            chatId?.let { putExtra(extraChatId, it) }
            messageId?.let { putExtra(extraMessageId, it) }
            flags = mainActivityFlags()
        },
        PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
    )

    private fun messageReplyAction(context: Context, chatId: String?): NotificationCompat.Action {
        // The PendingIntent must be FLAG_MUTABLE because the system adds the typed text under
        // replyInputKey when it fires. Salt 11 keeps it apart from the tap and mark-read intents
        // for the same chat.
        val replyIntent = PendingIntent.getService(
            context,
            requestCode(chatId ?: "message", 11),
            Intent(context, VaskReplyService::class.java).apply {
                action = actionReplyMessage
                chatId?.let { putExtra(extraChatId, it) }
            },
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_MUTABLE
        )
        val actionLabel = context.getString(com.lorranex.android.R.string.notification_action_reply)
        return NotificationCompat.Action.Builder(R.drawable.ic_chat_rounded, actionLabel, replyIntent)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .addRemoteInput(RemoteInput.Builder(replyInputKey).setLabel(actionLabel).build())
            .build()
    }

    // Invisible action that lets the system mark the conversation as read.
    private fun messageMarkReadAction(context: Context, chatId: String?): NotificationCompat.Action {
        // Salt 12 and immutable, since the system adds no input; as an invisible action it is
        // never shown as a button.
        val markReadIntent = PendingIntent.getService(
            context,
            requestCode(chatId ?: "message", 12),
            Intent(context, VaskReplyService::class.java).apply {
                action = actionMarkReadMessage
                chatId?.let { putExtra(extraChatId, it) }
            },
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_chat_rounded,
            context.getString(com.lorranex.android.R.string.notification_action_mark_read),
            markReadIntent
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * Device user's name for MessagingStyle, taken from the stored profile; if reading the store
     * throws or the name is blank, "Me" is used.
     */
    private fun deviceUserPerson(context: Context): Person {
        val displayName = runCatching { VaskLocalDataStore.getInstance(context).profile.value.displayName }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        return Person.Builder().setName(displayName ?: "Me").setImportant(true).build()
    }

    /**
     * Private preferences holding the last shown text and sender per chat, written by
     * postMessageNotification and read by showSentReply.
     */
    private fun previewPrefs(context: Context) =
        context.getSharedPreferences("vask-notification-previews", Context.MODE_PRIVATE)

    /**
     * Keys use the chat id's hash code, not the id itself.
     */
    private fun lastReceivedTextKey(chatId: String) = "text_${chatId.hashCode()}"

    private fun lastReceivedSenderKey(chatId: String) = "sender_${chatId.hashCode()}"

    /**
     * Text and optional sender for a refresh; senderName is filled only for group messages.
     */
    private data class MessagePreview(val text: String, val senderName: String?)

    /**
     * Latest incoming message with text for the chat in the local store; when the push named its
     * message, only that message, so an older one is never shown in its place.
     */
    private fun pollMessagePreview(
        store: VaskLocalDataStore,
        chatId: String,
        messageId: String?,
        isGroup: Boolean
    ): MessagePreview? {
        if (isGroup) {
            // For groups the entry latest in the chat's list order wins, and the author is not
            // checked, so any member's message with text can match.
            val message = store.groupMessages.value[chatId].orEmpty()
                .lastOrNull { it.text.isNullOrBlank().not() && (messageId == null || it.id == messageId) }
                ?: return null
            // text is non-null here because the filter above rejected null and blank text.
            return MessagePreview(message.text!!, message.author?.displayName)
        }
        /**
         * For direct chats only messages sent by the contact with text count, and the newest by
         * createdAt wins; no name is returned, so the caller keeps the name from the push.
         */
        val message = store.getMessages()
            .filter { it.chatId == chatId && it.sender == VaskMessageSender.Contact && it.text.isNullOrBlank().not() }
            .filter { messageId == null || it.id == messageId }
            .maxByOrNull { it.createdAt }
            ?: return null
        return MessagePreview(message.text!!, null)
    }

    /**
     * Refetches the chat so the received message is in the local store, then
     * upgrades the conversation notification to show its real text. Retries on
     * short intervals because the message may not be in the store yet.
     */
    private fun refreshMessagePreview(
        context: Context,
        chatId: String,
        messageId: String?,
        senderName: String?,
        isGroup: Boolean,
        groupTitle: String?
    ) {
        // A plain background thread: if getting the store throws, the thread ends at once, while a
        // failing remote load is ignored and polling still reads what the store already holds.
        Thread {
            val store = runCatching { VaskLocalDataStore.getInstance(context) }.getOrNull() ?: return@Thread
            runCatching { store.loadMessagesRemote(chatId, true) }
            // The id the placeholder was posted under, since messageNotificationId depends only on
            // the chat id.
            val notificationId = messageNotificationId(chatId, messageId)
            // Up to ten polls 300 ms apart, about three seconds in all; even the first poll waits.
            repeat(10) {
                Thread.sleep(300)
                // The user already dismissed or read the conversation: updating
                // now would pop the notification right back.
                if (!isMessageNotificationActive(context, notificationId)) return@Thread
                // No matching message yet: return@repeat moves on to the next poll.
                val preview = pollMessagePreview(store, chatId, messageId, isGroup) ?: return@repeat
                // Checked again because the poll takes time and the user may have dismissed the
                // notification meanwhile.
                if (!isMessageNotificationActive(context, notificationId)) return@Thread
                // A sender name found in the store takes precedence over the name from the push.
                postMessageNotification(
                    context,
                    chatId,
                    messageId,
                    preview.senderName ?: senderName,
                    body = preview.text,
                    isGroup = isGroup,
                    groupTitle = groupTitle
                )
                // One successful update ends the thread; if all ten polls miss, the placeholder
                // stays.
                return@Thread
            }
        }.start()
    }

    /**
     * Whether a notification with this id is showing now; if the lookup throws, this returns true
     * so the refresh goes ahead.
     */
    private fun isMessageNotificationActive(context: Context, id: Int): Boolean =
        runCatching {
            NotificationManagerCompat.from(context).activeNotifications.any { it.id == id }
        }.getOrDefault(true)

    /**
     * Posts one auto-cancelling notification per missed call (salt 300), titled for voice or
     * video, with the caller name or the fallback as text. Its tap opens MainActivity with the
     * call id (salt 5), and the badge is bumped only when the app is in the background.
     */
    fun showMissedCall(context: Context, callId: String, callerName: String?, isVideo: Boolean) {
        ensureChannels(context)
        if (!notificationsAllowed(context)) {
            VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", false)
            return
        }
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "notificationPermissionGranted", true)
        val who = callerName?.takeIf { it.isNotBlank() } ?: "Vask"
        val title = context.getString(
            if (isVideo) R.string.missed_video_call_title else R.string.missed_call_title
        )

        val contentIntent = PendingIntent.getActivity(
            context,
            requestCode(callId, 5),
            Intent(context, MainActivity::class.java).apply {
                action = actionOpenMissedCall
                putExtra(extraCallId, callId)
                flags = mainActivityFlags()
            },
            PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, missedCallChannelId)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(who)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()

        NotificationManagerCompat.from(context).notify(missedCallNotificationId(callId), notification)
        VaskMessengerRuntimeDiagnosticsStore.mark(context, "missedCallNotificationShown")
        if (!VaskApplication.isForeground()) VaskAppBadge.increment(context)
    }

    fun cancelIncomingCall(context: Context, callId: String?) {
        // A null call id returns before anything, so the alert player is not stopped either.
        val value = callId ?: return
        VaskIncomingCallAlertPlayer.stop(context)
        NotificationManagerCompat.from(context).cancel(callNotificationId(value))
    }

    /**
     * Records how an incoming-call alert ended, so the alert is not shown
     * again for that call.
     */
    fun markIncomingCallHandled(context: Context, callId: String?, state: String) {
        if (callId.isNullOrBlank()) return
        // State and time go under keys hashed from the call id; marking the same call again
        // overwrites both and restarts the six-hour window.
        context.getSharedPreferences(handledIncomingCallsPrefs, Context.MODE_PRIVATE).edit()
            .putString(handledStateKey(callId), state)
            .putLong(handledAtKey(callId), System.currentTimeMillis())
            .apply()
        VaskMessengerRuntimeDiagnosticsStore.markString(context, "incomingCallStateAtFinish", state)
    }

    /** How a call's incoming alert ended, or null when it was not handled recently. */
    fun incomingCallHandledState(context: Context, callId: String?): String? {
        if (callId.isNullOrBlank()) return null
        val prefs = context.getSharedPreferences(handledIncomingCallsPrefs, Context.MODE_PRIVATE)
        val handledAt = prefs.getLong(handledAtKey(callId), 0L)
        // An entry lasts six hours from when it was written, and missing or expired entries are
        // removed on read. Example: written at time t and read at t + 21,600,001 ms, it returns
        // null and deletes both keys.
        if (handledAt <= 0L || System.currentTimeMillis() - handledAt > handledIncomingCallTtlMs) {
            prefs.edit().remove(handledStateKey(callId)).remove(handledAtKey(callId)).apply()
            return null
        }
        return prefs.getString(handledStateKey(callId), null)
    }

    /**
     * Used by showIncomingCall to avoid ringing again for a call whose alert already ended.
     */
    fun isIncomingCallHandled(context: Context, callId: String?): Boolean =
        incomingCallHandledState(context, callId) != null

    private const val handledIncomingCallsPrefs = "vask-handled-incoming-calls"
    /**
     * 6 × 60 × 60,000 ms = 21,600,000 ms, six hours.
     */
    private const val handledIncomingCallTtlMs = 6 * 60 * 60_000L

    private fun handledStateKey(callId: String) = "state_${callId.hashCode()}"
    private fun handledAtKey(callId: String) = "at_${callId.hashCode()}"

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so below that this always
     * returns true.
     */
    private fun notificationsAllowed(context: Context): Boolean {
        return Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The multiplication wraps on Int overflow before the sign is dropped. Example:
     * "ab".hashCode() is 97 × 31 + 98 = 3105, so requestCode("ab", 4) = 3105 × 31 + 4 = 96259.
     * Salts: call intents 1–3, chat tap 4, missed-call tap 5, group intents 6–8, group
     * notification 9, reply 11, mark-read 12; notification ids use 100, 200 and 300.
     */
    private fun requestCode(value: String, salt: Int): Int = (value.hashCode() * 31 + salt).absoluteValue

    private fun callNotificationId(callId: String): Int = requestCode(callId, 100)

    /**
     * The message id is not used, so each chat has one notification id; a null chat id is treated
     * as empty, so all messages without a chat share one id.
     */
    private fun messageNotificationId(chatId: String?, messageId: String?): Int =
        requestCode(chatId.orEmpty(), 200)

    /** One notification per conversation. */
    fun messageNotificationIdFor(chatId: String?): Int = messageNotificationId(chatId, null)

    /** Dismisses the conversation notification for the chat. */
    fun cancelMessagesForChat(context: Context, chatId: String?) {
        // Null or blank chat ids are ignored, so this never cancels the shared notification for
        // messages without a chat.
        if (chatId.isNullOrBlank()) return
        NotificationManagerCompat.from(context).cancel(messageNotificationId(chatId, null))
    }

    private fun missedCallNotificationId(callId: String): Int = requestCode(callId, 300)

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, closing activities
     * above it, and delivers the intent to that instance instead of starting another; NEW_TASK is
     * needed because these intents are started from outside an activity.
     */
    private fun mainActivityFlags(): Int =
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
}
