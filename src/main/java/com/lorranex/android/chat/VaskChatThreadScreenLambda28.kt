/*
 * Holds the thread's reaction flag, group chat, store, contact, both image launchers, the camera
 * URI state, the action callback and the pending map message id as a function object that takes a
 * string. Invoking it forwards every captured value, followed by that string, to
 * handleStringResult. Nothing is stored or checked here.
 */
package com.lorranex.android.chat

import android.content.Context

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

class VaskChatThreadScreenLambda28(
    private val reactionsEnabled: Boolean,
    private val chat: VaskGroupChat,
    private val store: VaskLocalDataStore,
    private val contact: VaskContact?,
    private val context: Context,
    private val takePicture: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.Unit, android.net.Uri?>,
    private val pickImage: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.Unit, android.net.Uri?>,
    private val cameraUri: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val onAction: Function1<VaskChatAction, kotlin.Unit>,
    private val pendingMapMessageId: androidx.compose.runtime.MutableState<String?>
) : Function1<String, kotlin.Unit> {
    /**
     * takePicture and pickImage have the same type, so swapping them here would still compile.
     */
    override fun invoke(p1: String) {
        com.lorranex.android.chat.handleStringResult(reactionsEnabled, chat, store, contact, context, takePicture, pickImage, cameraUri, onAction, pendingMapMessageId, p1)
    }
}
