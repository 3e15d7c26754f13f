/*
 * Bundles one realtime change as optional payloads: a contact, chat, message, message receipt or
 * voice call, plus a call event type string.
 */
package com.lorranex.android.diagnostics

import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskMessageReceipt
import com.lorranex.android.data.VaskVoiceCall

/**
 * Every field defaults to null, so callers set only the parts present and readers must null-check
 * each one.
 */
data class RealtimeUpdate(
  val contact: VaskContact? = null,
  val chat: VaskChat? = null,
  val message: VaskMessage? = null,
  val messageReceipt: VaskMessageReceipt? = null,
  val call: VaskVoiceCall? = null,
  val callEventType: String? = null,
)
