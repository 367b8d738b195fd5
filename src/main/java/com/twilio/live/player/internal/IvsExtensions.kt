package com.twilio.live.player.internal

import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.Statistics
import com.twilio.live.player.LogLevel
import com.twilio.live.player.PlayerQuality
import com.twilio.live.player.PlayerState
import com.twilio.live.player.PlayerStats

@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Player.State.toTwilioPlayerState() = when (this) {
    Player.State.IDLE -> PlayerState.IDLE
    Player.State.READY -> PlayerState.READY
    Player.State.BUFFERING -> PlayerState.BUFFERING
    Player.State.PLAYING -> PlayerState.PLAYING
    Player.State.ENDED -> PlayerState.ENDED
}

/**
 * Joins the three fields with " - ". For example, code 429 gives "429 - <errorMessage> -
 * <source>".
 */
internal val PlayerException.ivsErrorExplanation
    get() = "$code - $errorMessage - $source"

/**
 * True only when the type and the code both match. A 429 that comes with any other ErrorType does
 * not count here.
 */
internal fun PlayerException.isTooManyStreamingRequestsError() =
    errorType == ErrorType.ERROR_NOT_AVAILABLE && code == 429

/**
 * The Twilio error codes below are literal 56xxx numbers, so the magic-number check is silenced.
 */
@Suppress("MagicNumber")
internal fun PlayerException.toTwilioPlayerException(): com.twilio.live.player.PlayerException =
    when (errorType) {
        // OK still yields an exception object, with code 0 and no details or wrapped cause.
        ErrorType.OK -> com.twilio.live.player.PlayerException(
            code = 0,
            explanation = "This is not an error and should not be raised"
        )
        ErrorType.ERROR, ErrorType.ERROR_TYPE_UNKNOWN -> com.twilio.live.player.PlayerException(
            code = 56000,
            explanation = "An error occurred playing back media content",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NOT_SUPPORTED -> com.twilio.live.player.PlayerException(
            code = 56009,
            explanation = "A method or feature is not supported",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NO_SOURCE -> com.twilio.live.player.PlayerException(
            code = 56010,
            explanation = "There is no source for the Player to play",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_DATA -> com.twilio.live.player.PlayerException(
            code = 56002,
            explanation = "Data or input is invalid",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_STATE -> com.twilio.live.player.PlayerException(
            code = 56004,
            explanation = "The Player or an internal object is in an invalid state",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_INVALID_PARAMETER -> com.twilio.live.player.PlayerException(
            code = 56003,
            explanation = "A method parameter is invalid",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_TIMEOUT -> com.twilio.live.player.PlayerException(
            code = 56011,
            explanation = "The Player timed out performing an operation",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NETWORK -> com.twilio.live.player.PlayerException(
            code = 56005,
            explanation = "A network error occurred",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NETWORK_IO -> com.twilio.live.player.PlayerException(
            code = 56006,
            explanation = "A network I/O error occurred",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_AUTHORIZATION -> com.twilio.live.player.PlayerException(
            code = 56001,
            explanation = "A network resource is not authorized",
            details = this.ivsErrorExplanation,
            wrappedException = this
        )
        ErrorType.ERROR_NOT_AVAILABLE -> {
            // Both outcomes share ERROR_NOT_AVAILABLE. Only HTTP status 429 (Too Many Requests)
            // becomes 56008; every other code becomes 56007.
            if (this.isTooManyStreamingRequestsError()) {
                com.twilio.live.player.PlayerException(
                    code = 56008,
                    explanation = "The current-viewers limit was reached",
                    details = this.ivsErrorExplanation,
                    wrappedException = this
                )
            } else {
                com.twilio.live.player.PlayerException(
                    code = 56007,
                    explanation = "The stream is not available",
                    details = this.ivsErrorExplanation,
                    wrappedException = this
                )
            }
        }
    }

internal fun LogLevel.toIvsLogLevel() = when (this) {
    // OFF maps to ERROR, not to silence, so the IVS player still emits error-level logs.
    LogLevel.OFF -> Player.LogLevel.ERROR
    LogLevel.ERROR -> Player.LogLevel.ERROR
    LogLevel.WARNING -> Player.LogLevel.WARNING
    LogLevel.INFO -> Player.LogLevel.INFO
    LogLevel.DEBUG -> Player.LogLevel.DEBUG
}

@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Quality.toTwilioPlayerQuality() = PlayerQuality(
        bitrate = this.bitrate,
        codecs = this.codecs,
        framerate = this.framerate,
        height = this.height,
        width = this.width,
        name = this.name
    )

@OptIn(InternalTwilioLivePlayerApi::class)
internal fun Statistics.toTwilioPlayerStats() = PlayerStats(
        videoBitRate = this.videoBitRate,
        decodedFrames = this.decodedFrames,
        droppedFrames = this.droppedFrames,
        renderedFrames = this.renderedFrames
    )
