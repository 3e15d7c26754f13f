/*
 * Renders one row of a lazy list of group chats, showing the indexed chat's title, member count,
 * sending flag and three colors. Its remembered click handler shares the sending-chat and
 * error-text states with the rest of the screen.
 */
package com.lorranex.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStore

class VaskShareActivityVaskShareScreenLambdaLambdaLambdaInlinedItemsDefaultClosure33x32x31x8(
    private val items: List<Any?>,
    private val primaryColor: Long,
    private val secondaryColor: Long,
    private val accentColor: Long,
    private val context: Context,
    private val onDone: () -> Unit,
    private val payload: VaskSharePayload,
    private val store: VaskLocalDataStore,
    private val sendingChatIdState: MutableState<String?>,
    private val errorTextState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item in the list must be a VaskGroupChat, or this cast throws.
        val chat = items[index] as VaskGroupChat
        val membersLabel = stringResource(R.string.share_members)
        val memberText = "${chat.members.size} $membersLabel"
        // Only the row whose chat id equals the shared sending id is shown as sending.
        val sending = sendingChatIdState.value == chat.id
        // The handler is rebuilt only when the context, callback, payload, store or chat changes,
        // and the two state holders are not keys.
        val onClick: () -> Unit = remember(context, onDone, payload, store, chat) {
            VaskShareActivityVaskShareScreenClosure2x6x1x6x1x1(
                chat, payload, context, store, sendingChatIdState, onDone, errorTextState,
            )
        }
        ShareChatRow(
            chat.title,
            null,
            memberText,
            sending,
            Color(primaryColor.toULong()),
            Color(secondaryColor.toULong()),
            Color(accentColor.toULong()),
            onClick,
        )
    }
}
