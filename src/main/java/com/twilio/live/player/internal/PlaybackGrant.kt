/*
 * Holds the playback URL and streamer sid read from an access token's player grant.
 */
package com.twilio.live.player.internal

internal data class PlaybackGrant(
    val playbackUrl: String,
    val playerStreamerSid: String
)
