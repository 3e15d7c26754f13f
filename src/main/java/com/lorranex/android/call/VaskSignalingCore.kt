/*
 * Holds stateless decision functions for call start, signal deduplication keys, audio focus
 * handling and call outcome reporting. Each takes plain flags and state strings, lowercasing the
 * strings before comparing, and returns a value for the caller to act on. The outcome enums pair
 * each constant with the wire string used when it is reported.
 */
package com.lorranex.android.call

object VaskSignalingCore {
    enum class CallStartDecision {
        REUSE_IDEMPOTENT,
        FORCE_RECREATE,
        RESTART_NEW_CALL,
    }

    fun decideStart(
        sameCallId: Boolean,
        hasPeerConnection: Boolean,
        signalingState: String,
        iceConnectionState: String,
    ): CallStartDecision {
        if (sameCallId && hasPeerConnection) {
            val signaling = signalingState.lowercase()
            val ice = iceConnectionState.lowercase()
            // Checking and disconnected count as active alongside connected and completed, so only
            // stable signaling with any other ICE state, such as new or failed, forces recreation;
            // stable plus checking is reused.
            val hasActivePipeline =
                ice == "connected" ||
                    ice == "completed" ||
                    ice == "checking" ||
                    ice == "disconnected"
            return if (signaling == "stable" && !hasActivePipeline) {
                CallStartDecision.FORCE_RECREATE
            } else {
                CallStartDecision.REUSE_IDEMPOTENT
            }
        }
        // A different call ID or a missing peer connection always starts a new call, whatever the
        // states say.
        return CallStartDecision.RESTART_NEW_CALL
    }

    fun signalFingerprint(type: String, callId: String, payload: String?): String? {
        if (!type.startsWith("call.")) return null
        if (callId.isBlank()) return null
        // For type "call.offer" and callId "c1" this gives "c1|offer|" followed by the payload's
        // hashCode, or 0 when the payload is null; non-call types and blank IDs get no
        // fingerprint.
        return "$callId|${type.removePrefix("call.")}|${payload?.hashCode() ?: 0}"
    }

    enum class CallRole {
        CALLER,
        CALLEE,
    }

    enum class AudioFocusEvent {
        GAIN,
        LOSS,
        LOSS_TRANSIENT,
        LOSS_TRANSIENT_CAN_DUCK,
    }

    enum class AudioFocusReaction {
        RESTORE_AUDIO,
        REACQUIRE_KEEP_AUDIO,
        KEEP_AUDIO,
        DUCK_KEEP_AUDIO,
        RELEASE,
    }

    // A transient focus loss during an active call keeps audio instead of releasing it.
    fun decideAudioFocusReaction(
        event: AudioFocusEvent,
        callActive: Boolean,
        reacquireAttempts: Int,
        maxReacquireAttempts: Int,
        selfStealSuspected: Boolean = false,
    ): AudioFocusReaction {
        // Gain only restores state.
        if (event == AudioFocusEvent.GAIN) return AudioFocusReaction.RESTORE_AUDIO
        // Duck losses keep audio even when no call is active.
        if (event == AudioFocusEvent.LOSS_TRANSIENT_CAN_DUCK) return AudioFocusReaction.DUCK_KEEP_AUDIO
        if (event == AudioFocusEvent.LOSS_TRANSIENT) {
            return if (callActive) AudioFocusReaction.KEEP_AUDIO else AudioFocusReaction.RELEASE
        }
        // A permanent loss during an active call reacquires until reacquireAttempts reaches the
        // maximum, e.g. with max 3, attempts 0 to 2 reacquire and 3 releases; selfStealSuspected
        // bypasses that limit.
        return when {
            !callActive -> AudioFocusReaction.RELEASE
            selfStealSuspected -> AudioFocusReaction.REACQUIRE_KEEP_AUDIO
            reacquireAttempts < maxReacquireAttempts -> AudioFocusReaction.REACQUIRE_KEEP_AUDIO
            else -> AudioFocusReaction.RELEASE
        }
    }

    enum class CallOutcome(val wire: String) {
        CONNECTED("connected"),
        FAILED("failed"),
        ENDED("ended"),
    }

    enum class CallOutcomeReason(val wire: String) {
        CONNECTED_MEDIA_FLOWING("connected_media_flowing"),
        CONNECTED_NO_MEDIA("connected_no_media"),
        CALLEE_WAITING_FOR_OFFER("callee_waiting_for_offer"),
        NO_CANDIDATE_PAIR("no_candidate_pair"),
        DUPLICATE_ANSWER("duplicate_answer"),
        ENDED_BEFORE_CONNECT("ended_before_connect"),
        FAILED_ICE("failed_ice"),
    }

    data class CallOutcomeResult(
        val outcome: CallOutcome,
        val reason: CallOutcomeReason,
    )

    fun deriveCallOutcome(
        role: CallRole,
        iceConnectionState: String,
        signalingState: String,
        hasCandidatePair: Boolean,
        hasMediaFlow: Boolean,
        remoteDescriptionApplied: Boolean,
        appliedRemoteAnswerCount: Int,
        callEnded: Boolean,
    ): CallOutcomeResult {
        val ice = iceConnectionState.lowercase()
        val signaling = signalingState.lowercase()

        /**
         * Checks run in priority order: flowing media outranks every other fact, so even a
         * duplicate answer or failed ICE reports CONNECTED.
         */
        if (hasMediaFlow) {
            return CallOutcomeResult(CallOutcome.CONNECTED, CallOutcomeReason.CONNECTED_MEDIA_FLOWING)
        }

        /**
         * A caller that applied more than one remote answer fails as DUPLICATE_ANSWER before the
         * ICE state is looked at.
         */
        if (role == CallRole.CALLER && appliedRemoteAnswerCount > 1) {
            return CallOutcomeResult(CallOutcome.FAILED, CallOutcomeReason.DUPLICATE_ANSWER)
        }

        if (role == CallRole.CALLEE && signaling == "stable" && !remoteDescriptionApplied) {
            return CallOutcomeResult(CallOutcome.FAILED, CallOutcomeReason.CALLEE_WAITING_FOR_OFFER)
        }

        if (ice == "failed") {
            return CallOutcomeResult(CallOutcome.FAILED, CallOutcomeReason.FAILED_ICE)
        }

        /**
         * Reaching connected or completed without media still counts as FAILED, with the reason
         * telling whether a candidate pair existed.
         */
        if (ice == "connected" || ice == "completed") {
            val connectedReason =
                if (hasCandidatePair) {
                    CallOutcomeReason.CONNECTED_NO_MEDIA
                } else {
                    CallOutcomeReason.NO_CANDIDATE_PAIR
                }
            return CallOutcomeResult(CallOutcome.FAILED, connectedReason)
        }

        /**
         * callEnded yields ENDED only when ICE neither failed nor connected; every remaining case
         * defaults to NO_CANDIDATE_PAIR.
         */
        if (callEnded) {
            return CallOutcomeResult(CallOutcome.ENDED, CallOutcomeReason.ENDED_BEFORE_CONNECT)
        }

        return CallOutcomeResult(CallOutcome.FAILED, CallOutcomeReason.NO_CANDIDATE_PAIR)
    }
}
