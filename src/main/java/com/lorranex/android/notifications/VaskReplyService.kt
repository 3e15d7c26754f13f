/*
 * Runs as a started service. It reads the chat id and the action from the notification's intent,
 * performs the one requested action through the local data store, and stops itself for that start
 * id. A reply is sent asynchronously, so its stopSelf waits for the send callback, which shows the
 * sent reply or a toast with the error. Marking messages read finishes at once.
 */
package com.lorranex.android.notifications

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.RemoteInput
import com.lorranex.android.data.VaskLocalDataStore

/**
 * Handles the inline actions of a message notification without opening the app: Reply sends the
 * typed text to the chat, Mark read marks the chat's messages read and dismisses the notification.
 */
class VaskReplyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or blank chat id ends this start at once; nothing else is read from the
        // intent.
        val chatId = intent?.getStringExtra(VaskMessengerNotifications.extraChatId)?.takeIf { it.isNotBlank() }
        if (chatId == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val store = VaskLocalDataStore.getInstance(applicationContext)
        when (intent.action) {
            VaskMessengerNotifications.actionReplyMessage -> {
                // The text comes from the notification's inline reply field; surrounding
                // whitespace is trimmed, and an empty result sends nothing.
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(VaskMessengerNotifications.replyInputKey)
                    ?.toString()
                    ?.trim()
                if (text.isNullOrEmpty()) {
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // stopSelf(startId) only stops the service if this is the latest start, so a newer
                // start still in progress keeps it running.
                store.sendTextRemote(text, chatId) { error ->
                    if (error == null) {
                        VaskMessengerNotifications.showSentReply(applicationContext, chatId, text)
                    } else {
                        Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show()
                    }
                    stopSelf(startId)
                }
            }
            VaskMessengerNotifications.actionMarkReadMessage -> {
                store.markMessagesRead(chatId)
                VaskMessengerNotifications.cancelMessagesForChat(applicationContext, chatId)
                stopSelf(startId)
            }
            else -> stopSelf(startId)
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY
    }
}
