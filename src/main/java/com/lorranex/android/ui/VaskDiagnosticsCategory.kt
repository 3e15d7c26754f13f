/*
 * Report categories, each with a lowercase wire string and a title string resource.
 */
package com.lorranex.android.ui

import com.lorranex.android.R

enum class VaskDiagnosticsCategory(val wireValue: String, val titleRes: Int) {
    Message("message", R.string.message_report),
    Call("call", R.string.call_report),
    Attachment("attachment", R.string.attachment_report),
    General("general", R.string.general_report),
}
