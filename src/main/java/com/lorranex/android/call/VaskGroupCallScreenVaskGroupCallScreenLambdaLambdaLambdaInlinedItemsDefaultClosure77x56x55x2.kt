package com.lorranex.android.call

// Maps a grid index to the key of the remote participant at that position.
internal class VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x2(
    private val key: (VaskLiveKitService.RemoteParticipantState) -> Any,
    private val items: List<VaskLiveKitService.RemoteParticipantState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
