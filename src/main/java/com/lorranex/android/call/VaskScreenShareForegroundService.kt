/*
 * Runs a started, unbound service that posts an ongoing low-priority notification and promotes
 * itself to the foreground, using the media-projection foreground type from Android Q on. Callers
 * go through startAndWait, which arms a one-shot latch in the companion object and blocks until
 * onStartCommand counts it down or two seconds pass. The companion's atomic fields carry the
 * outcome between the two sides: onStartCommand records success or an error text, and startAndWait
 * turns them into a Result that stop, isStarted and errorCode also read or reset.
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

class VaskScreenShareForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any exception while building the notification or entering the foreground is captured
        // here rather than thrown, so a waiting caller receives it through lastError.
        val result =
            runCatching {
                createChannelIfNeeded()
                // Tapping the notification reopens the app's launch activity, or MainActivity when
                // the package manager returns no launch intent.
                val pendingIntent =
                    PendingIntent.getActivity(
                        this,
                        0,
                        packageManager.getLaunchIntentForPackage(packageName)
                            ?: Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                val notification =
                    NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.presence_video_online)
                        .setContentTitle(getString(R.string.screen_share_notification_title))
                        .setContentText(getString(R.string.screen_share_notification_body))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build()

                // The startForeground overload that takes a service type exists only from API 29;
                // older releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                    )
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            }
        result
            .onSuccess {
                started.set(true)
                lastError.set(null)
                // getAndSet(null) releases the latch at most once; later start commands find null
                // until startAndWait arms a new one.
                startedLatch.getAndSet(null)?.countDown()
            }
            .onFailure { error ->
                started.set(false)
                // Exceptions without a message fall back to their simple class name, so errorCode
                // is non-null whenever a start failed.
                lastError.set(error.message ?: error.javaClass.simpleName)
                startedLatch.getAndSet(null)?.countDown()
                stopSelf()
            }
        // A successful start asks the system to recreate the service if its process is killed; a
        // failed one does not.
        return if (result.isSuccess) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        started.set(false)
        super.onDestroy()
    }

    private fun createChannelIfNeeded() {
        val manager = getSystemService(NotificationManager::class.java)
        manager!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Vask screen sharing",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        private const val CHANNEL_ID = "vask_screen_share"
        private const val NOTIFICATION_ID = 9202
        private val started = AtomicReference(false)
        private val lastError = AtomicReference<String?>(null)
        private val startedLatch = AtomicReference<CountDownLatch?>(null)

        // Starts the service and waits up to two seconds for it to report the foreground start.
        fun startAndWait(context: Context): Result<Unit> {
            val appContext = context.applicationContext
            val latch = CountDownLatch(1)
            startedLatch.set(latch)
            lastError.set(null)
            started.set(false)
            return runCatching {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, VaskScreenShareForegroundService::class.java),
                )
                // Whether the wait ended by countdown or by timeout, the checks below decide the
                // result: a recorded error becomes the failure message, and otherwise started must
                // be true or the result fails with foreground_service_not_started.
                latch.await(2, TimeUnit.SECONDS)
                lastError.get()?.let { message -> error(message) }
                check(started.get()) { "foreground_service_not_started" }
            }
        }

        fun stop(context: Context) {
            started.set(false)
            // Counting down a pending latch wakes a thread still blocked in startAndWait, which
            // then fails its started check.
            startedLatch.getAndSet(null)?.countDown()
            context.applicationContext.stopService(
                Intent(context.applicationContext, VaskScreenShareForegroundService::class.java),
            )
        }

        fun isStarted(): Boolean = started.get()

        fun errorCode(): String? = lastError.get()
    }
}
