/*
 * Pairs a metadata string with a time value as an immutable data class.
 */
package com.twilio.live.player

data class TimedMetadata(val time: Long, val metadata: String)
