package com.lorranex.android.call

import com.lorranex.android.data.VaskVoiceCall
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable wrapper that forwards a call list to VaskCallController.recoverIncomingRingingCall on
 * the bound receiver.
 */
internal class VaskCallControllerCallHistoryControllerClosure(callController: Any?) :
    FunctionReferenceImpl(
        1,
        callController,
        VaskCallController::class.java,
        "recoverIncomingRingingCall",
        "recoverIncomingRingingCall(Ljava/util/List;)V",
        0
    ),
    Function1<List<VaskVoiceCall>, Unit> {
    override fun invoke(p1: List<VaskVoiceCall>) {
        (this.receiver as VaskCallController).recoverIncomingRingingCall(p1)
    }
}
