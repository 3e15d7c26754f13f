/*
 * Keeps the app in the foreground during a call with an ongoing, low-priority call notification,
 * declared as microphone use on Android 10 and later. The companion start resets the shared
 * status, starts the service and blocks its caller for up to 2 s on a latch. onStartCommand
 * releases that latch once startForeground succeeds or fails, and records the outcome in started
 * and lastError. Tapping the notification opens the group call when both a group chat id and a
 * call id were passed, and otherwise the app's launch activity. stop clears the flag, releases any
 * waiting latch and stops the service.
 */
package com.lorranex.android.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class VaskCallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If any step throws, the service stops itself and returns START_NOT_STICKY. Success returns
     * START_STICKY, so the system may recreate the service; a recreated service gets a null intent
     * and shows the one-to-one notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = runCatching {
            createChannelIfNeeded()
            val groupChatId = intent?.getStringExtra("vask.extra.GROUP_CHAT_ID")
            val groupCallId = intent?.getStringExtra("vask.extra.CALL_ID")
            val groupTitle = intent?.getStringExtra(EXTRA_GROUP_TITLE)
            // Both ids are needed for the group deep link. A chat id alone still gets the group
            // title and body, because isGroupCall checks only the chat id.
            val pendingIntent = if (groupChatId != null && groupCallId != null) {
                val groupCallIntent = Intent(this, MainActivity::class.java).apply {
                    action = "vask.action.OPEN_GROUP_CALL"
                    putExtra("vask.extra.GROUP_CHAT_ID", groupChatId)
                    putExtra("vask.extra.CALL_ID", groupCallId)
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                // Request codes 1 and 0 keep the two PendingIntents apart; FLAG_UPDATE_CURRENT
                // puts the latest chat and call ids into the group intent.
                PendingIntent.getActivity(
                    this,
                    1,
                    groupCallIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    ?: Intent(this, MainActivity::class.java)
                PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            val isGroupCall = groupChatId != null
            val contentTitle = if (isGroupCall) {
                // A blank group title falls back to the generic group call title.
                groupTitle?.takeIf { it.isNotBlank() } ?: getString(R.string.group_call_notification_title)
            } else {
                getString(R.string.call_notification_title)
            }
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_audio_online)
                .setContentTitle(contentTitle)
                .setContentText(
                    if (isGroupCall) {
                        getString(R.string.group_call_notification_body)
                    } else {
                        getString(R.string.call_notification_body)
                    }
                )
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()

            // On Android 10 and later a foreground service type must be given; microphone keeps
            // capture allowed while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            started.set(true)
            lastError.set(null)
            // getAndSet(null) releases the latch at most once per start, whichever of success or
            // failure comes first.
            startedLatch.getAndSet(null)?.countDown()
        }.onFailure { error ->
            started.set(false)
            lastError.set(error.message ?: error.javaClass.simpleName)
            startedLatch.getAndSet(null)?.countDown()
            stopSelf()
        }
        return if (result.isSuccess) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        started.set(false)
    }

    /**
     * The channel is created only when missing, so a changed name or importance does not replace
     * an existing channel.
     */
    private fun createChannelIfNeeded() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Active calls",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    companion object {
        private const val CHANNEL_ID = "vask_call_foreground"
        private const val NOTIFICATION_ID = 1002
        private const val EXTRA_GROUP_TITLE = "vask.extra.GROUP_TITLE"
        /**
         * Companion fields are shared by every start call and every service instance.
         */
        private val started = AtomicReference(false)
        private val lastError = AtomicReference<String?>(null)

        // Released once the service has entered the foreground or failed to.
        private val startedLatch = AtomicReference<CountDownLatch?>(null)

        /**
         * Starts the one-to-one variant with no group extras.
         */
        fun start(context: Context) {
            start(
                context = context,
                groupChatId = null,
                callId = null,
                groupTitle = null
            )
        }

        /**
         * Blocks the calling thread for up to 2 s until the service reports in. Exceptions from
         * startForegroundService are swallowed, and a timeout is not reported.
         */
        fun start(
            context: Context,
            groupChatId: String?,
            callId: String?,
            groupTitle: String?
        ) {
            val appContext = context.applicationContext
            val latch = CountDownLatch(1)
            // The latch is installed before the intent is sent, so onStartCommand always finds one
            // to release.
            startedLatch.set(latch)
            lastError.set(null)
            started.set(false)
            runCatching {
                val intent = Intent(appContext, VaskCallForegroundService::class.java).apply {
                    putExtra("vask.extra.GROUP_CHAT_ID", groupChatId)
                    putExtra("vask.extra.CALL_ID", callId)
                    putExtra(EXTRA_GROUP_TITLE, groupTitle)
                }
                ContextCompat.startForegroundService(appContext, intent)
                latch.await(2, TimeUnit.SECONDS)
            }
        }

        /**
         * Releases any thread still waiting in start before stopping the service.
         */
        fun stop(context: Context) {
            started.set(false)
            startedLatch.getAndSet(null)?.countDown()
            context.applicationContext.stopService(
                Intent(context.applicationContext, VaskCallForegroundService::class.java)
            )
        }
    }
}
