/*
 * Defines the Player's error type along with its error codes and their explanations. A
 * PlayerException passes explanation to Exception as its message and wrappedException as its
 * cause. The code and message constants pair only by name, and the constructor does not check that
 * they match, so whoever builds one supplies both. Because the constructor is internal, only this
 * module can create instances.
 */
package com.twilio.live.player

/**
 * A failure of the Player, identified by one of the codes below.
 *
 * @param code the error code.
 * @param explanation a human-readable description of the code.
 * @param details what the underlying player said, where it said anything.
 * @param wrappedException the exception that caused this one, where there is one.
 */
class PlayerException internal constructor(
    val code: Int,
    val explanation: String,
    val details: String? = null,
    val wrappedException: Exception? = null
) : Exception(explanation, wrappedException)

/**
 * The access-token failure stands apart, while playback failures take consecutive codes from 56000
 * to 56011.
 */
internal const val ACCESS_TOKEN_INVALID_EXCEPTION = 20101
internal const val PLAYBACK_MEDIA_ERROR_EXCEPTION = 56000
internal const val PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION = 56001
internal const val PLAYBACK_INVALID_DATA_EXCEPTION = 56002
internal const val PLAYBACK_INVALID_PARAMETER_EXCEPTION = 56003
internal const val PLAYBACK_INVALID_STATE_EXCEPTION = 56004
internal const val PLAYBACK_NETWORK_ERROR_EXCEPTION = 56005
internal const val PLAYBACK_NETWORK_IOERROR_EXCEPTION = 56006
internal const val PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION = 56007
internal const val PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION = 56008
internal const val PLAYBACK_NOT_SUPPORTED_EXCEPTION = 56009
internal const val PLAYBACK_NO_SOURCE_EXCEPTION = 56010
internal const val PLAYBACK_TIMEOUT_EXCEPTION = 56011

/**
 * Each message is meant as the explanation for the code of matching name; for example,
 * PLAYBACK_TIMEOUT_EXCEPTION (56011) goes with PLAYBACK_TIMEOUT_EXCEPTION_MESSAGE.
 */
internal const val ACCESS_TOKEN_INVALID_EXCEPTION_MESSAGE =
    "Twilio was unable to validate your Access Token"
internal const val PLAYBACK_MEDIA_ERROR_EXCEPTION_MESSAGE =
    "An error occurred playing back media content"
internal const val PLAYBACK_AUTHORIZATION_ERROR_EXCEPTION_MESSAGE =
    "A network resource is not authorized"
internal const val PLAYBACK_INVALID_DATA_EXCEPTION_MESSAGE =
    "Data or input is invalid"
internal const val PLAYBACK_INVALID_PARAMETER_EXCEPTION_MESSAGE =
    "A method parameter is invalid"
internal const val PLAYBACK_INVALID_STATE_EXCEPTION_MESSAGE =
    "The Player or an internal object is in an invalid state"
internal const val PLAYBACK_NETWORK_ERROR_EXCEPTION_MESSAGE =
    "A network error occurred"
internal const val PLAYBACK_NETWORK_IOERROR_EXCEPTION_MESSAGE =
    "A network I/O error occurred"
internal const val PLAYBACK_STREAM_NOT_AVAILABLE_EXCEPTION_MESSAGE =
    "The stream is not available"
internal const val PLAYBACK_TOO_MANY_STREAMING_REQUESTS_EXCEPTION_MESSAGE =
    "The current-viewers limit was reached"
internal const val PLAYBACK_NOT_SUPPORTED_EXCEPTION_MESSAGE =
    "A method or feature is not supported"
internal const val PLAYBACK_NO_SOURCE_EXCEPTION_MESSAGE =
    "There is no source for the Player to play"
internal const val PLAYBACK_TIMEOUT_EXCEPTION_MESSAGE =
    "The Player timed out performing an operation"
