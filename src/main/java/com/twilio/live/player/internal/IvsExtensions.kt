/*
 * Converts types from the IVS player library into this SDK's own player types, and converts this
 * SDK's log level into the IVS one. Every function here is a stateless extension with no shared
 * state, so it can be called in any order. Most of the logic is in the exception mapping. It picks
 * a code and explanation pair for each IVS ErrorType, keeps the IVS exception as the wrapped cause
 * and keeps its code, message and source as the details text. ERROR_NOT_AVAILABLE is split further
 * on the IVS error code.
 */
package com.twilio.live.player.internal

import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.Statistics
import com.twilio.live.player.LogLevel
import com.twilio.live.player.PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION
import com.twilio.live.player.PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_INVALID_DATA_EXCEPTION
import com.twilio.live.player.PLAYBACK_INVALID_DATA_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_INVALID_PARAMETER_EXCEPTION
import com.twilio.live.player.PLAYBACK_INVALID_PARAMETER_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_INVALID_STATE_EXCEPTION
import com.twilio.live.player.PLAYBACK_INVALID_STATE_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_MEDIA_ERROR_EXCEPTION
import com.twilio.live.player.PLAYBACK_MEDIA_ERROR_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_NETWORK_ERROR_EXCEPTION
import com.twilio.live.player.PLAYBACK_NETWORK_ERROR_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_NETWORK_IOERROR_EXCEPTION
import com.twilio.live.player.PLAYBACK_NETWORK_IOERROR_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_NOT_SUPPORTED_EXCEPTION
import com.twilio.live.player.PLAYBACK_NOT_SUPPORTED_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_NO_SOURCE_EXCEPTION
import com.twilio.live.player.PLAYBACK_NO_SOURCE_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION
import com.twilio.live.player.PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_TIMEOUT_EXCEPTION
import com.twilio.live.player.PLAYBACK_TIMEOUT_EXCEPTION_MESSAGE
import com.twilio.live.player.PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION
import com.twilio.live.player.PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION_MESSAGE
import com.twilio.live.player.PlayerQuality
import com.twilio.live.player.PlayerState
import com.twilio.live.player.PlayerStats

/**
 * The states map one to one by name. Because the when is used as the return value, it must cover
 * every IVS state, so a new IVS state has to be mapped here before this compiles.
 */
@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Player.State.toTwilioPlayerState() = when (this) {
    Player.State.IDLE -> PlayerState.IDLE
    Player.State.READY -> PlayerState.READY
    Player.State.BUFFERING -> PlayerState.BUFFERING
    Player.State.PLAYING -> PlayerState.PLAYING
    Player.State.ENDED -> PlayerState.ENDED
}

/**
 * The parts are joined with " - " in the order code, message, source. For example, code 7, message
 * "bad" and source "Decoder" give "7 - bad - Decoder".
 */
internal val PlayerException.ivsErrorExplanation
    get() = "$code - $errorMessage - $source"

/**
 * This is true only when both checks pass. An ERROR_NOT_AVAILABLE exception with any other code
 * gives false, and so does code 429 under any other error type.
 */
internal fun PlayerException.isTooManyStreamingRequestsError() =
    errorType == ErrorType.ERROR_NOT_AVAILABLE && code == 429

/**
 * Each branch except OK passes `this` as wrappedException and ivsErrorExplanation as details, so
 * callers can still reach the original IVS exception.
 */
internal fun PlayerException.toTwilioPlayerException(): com.twilio.live.player.PlayerException =
    when (errorType) {
        // The OK branch sets only code 0 and a fixed explanation. It passes no details and no
        // wrapped exception, so those parameters take whatever defaults the constructor has.
        ErrorType.OK -> com.twilio.live.player.PlayerException(
            code = 0,
            explanation = "This is not an error and should not be raised"
        )
        // IVS ERROR and ERROR_TYPE_UNKNOWN are merged into the media error code. After mapping,
        // callers cannot tell these two IVS types apart.
        ErrorType.ERROR, ErrorType.ERROR_TYPE_UNKNOWN -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_MEDIA_ERROR_EXCEPTION,
            explanation = PLAYBACK_MEDIA_ERROR_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NOT_SUPPORTED -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_NOT_SUPPORTED_EXCEPTION,
            explanation = PLAYBACK_NOT_SUPPORTED_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NO_SOURCE -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_NO_SOURCE_EXCEPTION,
            explanation = PLAYBACK_NO_SOURCE_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_DATA -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_INVALID_DATA_EXCEPTION,
            explanation = PLAYBACK_INVALID_DATA_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_STATE -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_INVALID_STATE_EXCEPTION,
            explanation = PLAYBACK_INVALID_STATE_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_PARAMETER -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_INVALID_PARAMETER_EXCEPTION,
            explanation = PLAYBACK_INVALID_PARAMETER_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_TIMEOUT -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_TIMEOUT_EXCEPTION,
            explanation = PLAYBACK_TIMEOUT_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NETWORK -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_NETWORK_ERROR_EXCEPTION,
            explanation = PLAYBACK_NETWORK_ERROR_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NETWORK_IO -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_NETWORK_IOERROR_EXCEPTION,
            explanation = PLAYBACK_NETWORK_IOERROR_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_AUTHORIZATION -> com.twilio.live.player.PlayerException(
            code = PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION,
            explanation = PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION_MESSAGE,
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        // This is the only IVS type that maps to two different SDK codes, chosen by
        // isTooManyStreamingRequestsError.
        ErrorType.ERROR_NOT_AVAILABLE -> {
            // For example, ERROR_NOT_AVAILABLE with code 429 becomes
            // PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION. The same type with code 404 falls to
            // the else branch and becomes PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION.
            if (this.isTooManyStreamingRequestsError()) {
                com.twilio.live.player.PlayerException(
                    code = PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION,
                    explanation = PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION_MESSAGE,
                    details = this.ivsErrorExplanation,
                    wrappedException = this
                )
            } else {
                com.twilio.live.player.PlayerException(
                    code = PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION,
                    explanation = PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION_MESSAGE,
                    details = this.ivsErrorExplanation,
                    wrappedException = this
                )
            }
        }
    }

/**
 * Unlike the other functions here, this one converts from this SDK's type into the IVS type.
 */
internal fun LogLevel.toIvsLogLevel() = when (this) {
    // OFF and ERROR both become IVS ERROR. The IVS player therefore gets the same level for both,
    // and the two settings cannot be told apart after conversion.
    LogLevel.OFF -> Player.LogLevel.ERROR
    LogLevel.ERROR -> Player.LogLevel.ERROR
    LogLevel.WARNING -> Player.LogLevel.WARNING
    LogLevel.INFO -> Player.LogLevel.INFO
    LogLevel.DEBUG -> Player.LogLevel.DEBUG
}

/**
 * The six fields are copied unchanged, with no unit or format conversion. Any Quality fields not
 * listed here are not carried over.
 */
@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Quality.toTwilioPlayerQuality() = PlayerQuality(
        bitrate = this.bitrate,
        codecs = this.codecs,
        framerate = this.framerate,
        height = this.height,
        width = this.width,
        name = this.name
    )

/**
 * Only four statistics are copied, unchanged. Any other Statistics values are dropped.
 */
@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Statistics.toTwilioPlayerStats() = PlayerStats(
        videoBitRate = this.videoBitRate,
        decodedFrames = this.decodedFrames,
        droppedFrames = this.droppedFrames,
        renderedFrames = this.renderedFrames
    )
