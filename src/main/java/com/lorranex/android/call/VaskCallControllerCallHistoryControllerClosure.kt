/*
 * Passes history-loaded call lists to recoverIncomingRingingCall on the receiver, which must be a
 * VaskCallController.
 */
package com.lorranex.android.call

import com.lorranex.android.data.VaskVoiceCall

internal class VaskCallControllerCallHistoryControllerClosure(private val receiver: Any?) :
    Function1<List<VaskVoiceCall>, Unit> {
    override fun invoke(p1: List<VaskVoiceCall>) {
        (this.receiver as VaskCallController).recoverIncomingRingingCall(p1)
    }
}
