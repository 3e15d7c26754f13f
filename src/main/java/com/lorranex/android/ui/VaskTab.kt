/*
 * Defines four tabs, each pairing a title string resource with an icon drawable resource; the
 * constant names also feed the lowercase root diagnostics label.
 */
package com.lorranex.android.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorranex.android.R

enum class VaskTab(@param:StringRes val titleRes: Int, @param:DrawableRes val iconRes: Int) {
    Calls(R.string.calls, R.drawable.ic_tab_calls),
    Chats(R.string.chats, R.drawable.ic_chat_rounded),
    Services(R.string.tab_os, R.drawable.ic_tab_os),
    Settings(R.string.tab_you, R.drawable.ic_tab_settings)
}
