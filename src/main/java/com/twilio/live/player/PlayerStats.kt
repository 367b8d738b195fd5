package com.twilio.live.player

/**
 * Playback statistics of the current quality, reported in the quality summary telemetry.
 */
data class PlayerStats(
    val videoBitRate: Int,
    val decodedFrames: Int,
    val droppedFrames: Int,
    val renderedFrames: Int
)
