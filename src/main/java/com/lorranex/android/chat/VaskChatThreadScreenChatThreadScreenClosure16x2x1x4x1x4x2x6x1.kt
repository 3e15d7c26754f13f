/*
 * Passes the message text to the translation toggle callback. The !! throws a NullPointerException
 * when the message has no text.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x6x1(
    private val toggleTranslationFor: (String) -> Unit,
    private val message: VaskMessage
) : () -> Unit {
    override fun invoke() {
        toggleTranslationFor.invoke(message.text!!)
    }
}
