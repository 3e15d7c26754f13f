/*
 * A plain stand-in for Firebase Cloud Messaging's servers, which can't be had here. Like FCM on a first
 * start it hands the app's messaging service a new token (onNewToken); then, as the backend's push
 * sink, it delivers each push the backend sends to that token to the service as a RemoteMessage with
 * the push's data, on the main thread.
 */
package stubs.firebase

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

class FirebasePushStandIn(private val service: FirebaseMessagingService) {
    private val main = Handler(Looper.getMainLooper())
    val token = "fcm-" + UUID.randomUUID()

    fun register() = service.onNewToken(token)

    fun deliver(to: String, data: Map<String, String>) {
        // A push to any other token is dropped without an error, while FCM's send API reports an
        // unknown token as an error.
        if (to != token) return
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        main.post { service.onMessageReceived(RemoteMessage(bundle)) }
    }
}
