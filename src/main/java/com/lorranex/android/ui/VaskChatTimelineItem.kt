/*
 * A chat timeline entry is either a day separator or one message.
 */
package com.lorranex.android.ui

import com.lorranex.android.data.VaskMessage

sealed class VaskChatTimelineItem {
    data class DateSeparator(val day: String) : VaskChatTimelineItem()
    data class MessageItem(val message: VaskMessage) : VaskChatTimelineItem()
}
