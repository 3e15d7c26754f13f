/*
 * Receives the messenger's Firebase Cloud Messaging pushes and routes each one by its "type" data
 * field to a handler for direct messages, group messages, reactions, one-to-one calls, group calls
 * or call termination. Every handler records a diagnostics mark first. Most then either force a
 * realtime reconnect or prefetch chat messages on the main thread, then show a notification
 * through VaskMessengerNotifications. Direct messages also post a delivery receipt on a background
 * thread, and no notification is shown for them when that chat is open in the foreground.
 */
package com.lorranex.android.notifications

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorranex.android.call.GroupIncomingCallActivity
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskSecureTokenStore
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.network.VaskRealtimeClient
import com.lorranex.android.network.VaskRuntimeBackendConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Точка входа FCM-пушей мессенджера.
// При необходимости форсируем realtime-reconnect через VaskRealtimeClient.
class VaskFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "fcmTokenRefreshReceived")
        VaskPushTokenRegistrar.uploadToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Routing uses only data["type"]. Both reaction types share one handler, and the three
        // terminal call types share another. A missing or unknown type matches no branch and is
        // ignored.
        when (data["type"]) {
            "chat.message.created" -> handleMessage(data)
            "chat.message.reacted" -> handleReaction(data)
            "group.message.created" -> handleGroupMessage(data)
            "group.message.reacted" -> handleReaction(data)
            "call.incoming" -> handleIncomingCall(data)
            "group.call.started" -> handleGroupCallStarted(data)
            "call.failed", "call.declined", "call.ended" -> handleCallTerminated(data)
        }
    }

    private fun handleGroupCallStarted(data: Map<String, String>) {
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "groupCallPushReceived")
        // A missing or blank callId ends handling before any reconnect or notification. A missing
        // or blank groupChatId instead becomes an empty string, so the title lookup below matches
        // only a group whose id is empty.
        val callId = data["callId"]?.takeIf { it.isNotBlank() } ?: return
        val groupChatId = data["groupChatId"]?.takeIf { it.isNotBlank() }.orEmpty()
        // The default applies only when the key is absent. A present but blank value is passed on
        // as it is.
        val mediaType = data["mediaType"] ?: "audio"
        // Any failure in getting the store or reading groups yields a null title rather than
        // aborting the call notification.
        val groupTitle = runCatching {
            VaskLocalDataStore.getInstance(applicationContext)
                .groups.firstOrNull { it.id == groupChatId }?.title
        }.getOrNull()
        VaskRealtimeClient.forceReconnectFromPush(applicationContext)
        VaskMessengerNotifications.showGroupIncomingCall(applicationContext, groupChatId, callId, mediaType, groupTitle)
        // Пытаемся сразу открыть экран входящего группового звонка; ошибки игнорируются.
        runCatching {
            // The extras carry the same ids given to the notification. FLAG_ACTIVITY_NEW_TASK is
            // required to start an activity from a service context, and SINGLE_TOP reuses an
            // instance already on top instead of stacking another.
            val intent = Intent(applicationContext, GroupIncomingCallActivity::class.java).apply {
                action = "vask.action.OPEN_GROUP_CALL"
                putExtra("vask.extra.GROUP_CHAT_ID", groupChatId)
                putExtra("vask.extra.CALL_ID", callId)
                putExtra("vask.extra.MEDIA_TYPE", mediaType)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            applicationContext.startActivity(intent)
        }
    }

    private fun handleCallTerminated(data: Map<String, String>) {
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "callTerminatedPushReceived")
        // Force a WebSocket reconnect so the call.failed/call.declined/call.ended WS event isn't missed.
        VaskRealtimeClient.forceReconnectFromPush(applicationContext)
    }

    private fun handleIncomingCall(data: Map<String, String>) {
        // Unlike the group call path, this check runs before the diagnostics mark, so a push
        // without a callId leaves no mark at all.
        val callId = data["callId"]?.takeIf { it.isNotBlank() } ?: return
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallPushReceived")
        // Both flags are reset to false on each incoming call push, so they describe this call
        // rather than an earlier one.
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "microphoneStartedBeforeAnswer", false)
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "cameraStartedBeforeAnswer", false)
        VaskRealtimeClient.forceReconnectFromPush(applicationContext)
        VaskMessengerNotifications.showIncomingCall(applicationContext, callId)
        // The freshness check runs after the notification is already shown. Any exception from it
        // or from creating the store is swallowed.
        runCatching {
            VaskLocalDataStore.getInstance(applicationContext).callController.verifyIncomingCallFreshness(callId)
        }
    }

    private fun handleReaction(data: Map<String, String>) {
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "reactionPushReceived")
        // Оба типа реакций разбираются одинаково: chatId или groupChatId.
        val chatId = (data["chatId"] ?: data["groupChatId"])?.takeIf { it.isNotBlank() }
        VaskMessengerNotifications.showReaction(
            applicationContext,
            chatId,
            data["senderName"],
            data["reaction"].orEmpty(),
        )
    }

    private fun handleGroupMessage(data: Map<String, String>) {
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "groupMessagePushReceived")
        // Blank ids become null. A null groupChatId makes the prefetch below a no-op, and the
        // notification still receives null.
        val groupChatId = data["groupChatId"]?.takeIf { it.isNotBlank() }
        val messageId = data["messageId"]?.takeIf { it.isNotBlank() }
        prefetchChatMessages(groupChatId, isGroup = true)
        VaskMessengerNotifications.showMessage(
            applicationContext,
            groupChatId,
            messageId,
            data["senderName"],
            true,
            data["groupTitle"],
        )
    }

    /**
     * Does nothing if chatId is null or if the store cannot be obtained. Group chats load through
     * groupChatController, while direct chats go through the store itself.
     */
    private fun prefetchChatMessages(chatId: String?, isGroup: Boolean) {
        if (chatId == null) return
        val store = runCatching { VaskLocalDataStore.getInstance(applicationContext) }.getOrNull() ?: return
        // Загрузка выполняется на главном потоке; ошибки игнорируются.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                if (isGroup) store.groupChatController.loadMessagesRemote(chatId)
                else store.loadMessagesRemote(chatId, true)
            }
        }
    }

    private fun handleMessage(data: Map<String, String>) {
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "messagePushReceived")
        val chatId = data["chatId"]?.takeIf { it.isNotBlank() }
        val messageId = data["messageId"]?.takeIf { it.isNotBlank() }
        val store = runCatching { VaskLocalDataStore.getInstance(applicationContext) }.getOrNull()
        prefetchChatMessages(chatId, isGroup = false)
        // The push is suppressed only when all three conditions hold. For example, chatId "c1"
        // equal to activeChatId "c1" with the process in the foreground sends a receipt and
        // returns without a notification. If the store is null, activeChatId is null and never
        // matches.
        if (chatId != null && store?.activeChatId == chatId && !isAppBackgrounded()) {
            VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "messagePushSuppressedOpenChat")
            sendDeliveryReceipt(chatId)
            return
        }
        // A receipt is sent for every non-null chatId on either path. The only difference between
        // the paths is whether a notification appears.
        if (chatId != null) {
            sendDeliveryReceipt(chatId)
        }
        VaskMessengerNotifications.showMessage(
            applicationContext,
            chatId,
            messageId,
            data["senderName"],
        )
    }

    private fun sendDeliveryReceipt(chatId: String) {
        Thread {
            try {
                val prefs = applicationContext.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE)
                // Without a stored token the thread ends without sending anything.
                val token = VaskSecureTokenStore.read(applicationContext, prefs) ?: return@Thread
                val baseUrl = VaskRuntimeBackendConfig.apiBaseUrl(applicationContext).trim().trimEnd('/')
                val connection = (URL("$baseUrl/chats/$chatId/message-receipts").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                }
                // The body is {"read":false}, which reports delivery without marking the messages
                // read.
                connection.outputStream.use { it.write(JSONObject().put("read", false).toString().toByteArray()) }
                // Reading responseCode makes the request complete and waits for the server's
                // reply. The code itself is discarded.
                connection.responseCode
                connection.disconnect()
            } catch (error: Exception) {
                // Best-effort only: a failed delivery receipt must never disturb the notification/push handling path.
            }
        }.start()
    }

    /**
     * The process counts as backgrounded when the ActivityManager or this package's process entry
     * is unavailable. Otherwise any importance numerically above IMPORTANCE_FOREGROUND, such as
     * IMPORTANCE_VISIBLE, counts as background.
     */
    private fun isAppBackgrounded(): Boolean {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return true
        val processInfo = activityManager.runningAppProcesses
            ?.firstOrNull { it.processName == applicationContext.packageName }
            ?: return true
        return processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
