/*
 * Translates IVS player callbacks into calls on the library's PlayerListener, passing the wrapping
 * Player as the source of each event and converting IVS types into the library's own. Every
 * callback is logged. Cue, state, error, rebuffering, network, video size and quality events are
 * forwarded, while duration and seek completion are only logged.
 */
package com.twilio.live.player.internal

import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.Player.Listener
import com.amazonaws.ivs.player.Player.State
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.TextMetadataCue
import com.twilio.live.player.Player
import com.twilio.live.player.PlayerListener
import com.twilio.live.player.TimedMetadata
import com.twilio.live.player.VideoDimensions

internal class IvsPlayerListenerAdapter(
    private val player: Player,
    private val playerListener: PlayerListener,
    private val logger: Logger
) : Listener() {

    override fun onCue(cue: Cue) {
        logger.d(className, "onCue: $cue")
        // Only text metadata cues become timed metadata events, carrying the cue's start time and
        // text; other cue kinds are logged and dropped.
        if (cue is TextMetadataCue) {
            logger.d(className, "TextMetadataCue: $cue")
            playerListener.onTimedMetadata(player, TimedMetadata(cue.startTime, cue.text))
        }
    }

    override fun onDurationChanged(duration: Long) {
        logger.d(className, "onDurationChanged")
    }

    override fun onStateChanged(state: State) {
        logger.d(className, "onStateChanged: state=$state")
        playerListener.onStateChanged(player, state.toTwilioPlayerState())
    }

    override fun onError(exception: PlayerException) {
        logger.e(className, "onError: exception=$exception")
        // Every error reaching this adapter is reported as a failure; the adapter has no retry
        // logic of its own.
        playerListener.onFailed(player, exception.toTwilioPlayerException())
    }

    override fun onRebuffering() {
        logger.d(className, "onRebuffering")
        playerListener.onRebuffering(player)
    }

    override fun onNetworkUnavailable() {
        logger.d(className, "onNetworkUnavailable")
        playerListener.onNetworkUnavailable(player)
    }

    override fun onSeekCompleted(time: Long) {
        logger.d(className, "onSeekCompleted: $time")
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        logger.d(className, "onVideoSizeChanged: width=$width, height=$height")
        // Width and height go straight into VideoDimensions without checks, so sizes such as zero
        // pass through as reported.
        playerListener.onVideoSizeChanged(player, VideoDimensions(width, height))
    }

    override fun onQualityChanged(quality: Quality) {
        logger.d(className, "onQualityChanged: $quality")
        playerListener.onQualityChanged(player, quality.toTwilioPlayerQuality())
    }
}
