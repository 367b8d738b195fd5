/*
 * Receives a Player's events, with each callback passing the Player that raised it. Every method
 * defaults to an empty body, so an implementer overrides only the events it needs.
 */
package com.twilio.live.player

interface PlayerListener {
    fun onStateChanged(
        player: Player,
        playerState: PlayerState,
    ) = Unit

    fun onFailed(
        player: Player,
        playerException: PlayerException,
    ) = Unit

    fun onTimedMetadata(
        player: Player,
        metadata: TimedMetadata,
    ) = Unit

    fun onRebuffering(player: Player) = Unit

    fun onNetworkUnavailable(player: Player) = Unit

    fun onVideoSizeChanged(
        player: Player,
        videoSize: VideoDimensions,
    ) = Unit

    fun onQualityChanged(
        player: Player,
        quality: PlayerQuality,
    ) = Unit
}
