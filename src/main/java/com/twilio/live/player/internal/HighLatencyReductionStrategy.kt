/*
 * Chooses and undoes ways to reduce high live latency on a Player. The two basic strategies act
 * directly: one raises playback rate to 1.05, the other seeks to 3000 ms before the end of the
 * buffer, and each does so only if enough content is buffered. The combined strategy reads
 * liveLatency on each apply call and picks one of the two, first undoing the other. It records
 * that it acted in a flag, so revert restores the normal rate and reports telemetry only after an
 * apply has taken effect.
 */
package com.twilio.live.player.internal

import com.twilio.live.player.Player
import com.twilio.live.player.telemetry.Telemetry
import com.twilio.live.player.telemetry.TelemetryData

/**
 * The class is sealed, so the three nested classes here are its only subclasses.
 */
internal sealed class HighLatencyReductionStrategy(protected val logger: Logger) {
    abstract fun apply(player: Player)
    abstract fun revert(player: Player)

    /**
     * The [IncreasePlaybackRate] class is used to reduce already high latency by
     * increasing the [Player.playbackRate]
     */
    class IncreasePlaybackRate(logger: Logger) : HighLatencyReductionStrategy(logger) {
        override fun apply(player: Player) {
            // At least 3000 ms of buffer is required before speeding up; otherwise only a warning
            // is logged and the rate is left as is.
            if (player.bufferDuration >= 3000L) {
                logger.d(className, "Increasing playback rate")
                player.playbackRate = 1.05f
            } else {
                logger.w(className, "There is not enough buffer to increase playback rate")
            }
        }

        override fun revert(player: Player) {
            logger.d(className, "Set playback rate back to 1.0")
            // Revert always sets the rate to 1.0, whether or not apply changed it.
            player.playbackRate = 1f
        }
    }

    /**
     * The [SeekAhead] class is used to reduce already high latency by
     * seeking ahead towards the end of the buffered content
     */
    class SeekAhead(logger: Logger) : HighLatencyReductionStrategy(logger) {
        override fun apply(player: Player) {
            if (player.bufferDuration >= 5000L) {
                // Example: position 10000 and buffer 6000 give an end of 16000, so the seek goes
                // to 13000, leaving 3000 ms buffered.
                val endOfData = player.position + player.bufferDuration
                val newPosition = endOfData - 3000
                logger.d(className, "Seeking ahead to $newPosition")
                player.seekTo(newPosition)
            } else {
                logger.d(
                    className,
                    "Skipping seek ahead because there is not enough buffered content"
                )
            }
        }

        override fun revert(player: Player) {
            logger.d(className, "Seek ahead does not require revert")
        }
    }

    class IncreasePlaybackRateOrSeekAhead(
        logger: Logger,
        private val telemetry: Telemetry,
        private val increasePlaybackRate: IncreasePlaybackRate = IncreasePlaybackRate(logger),
        private val seekAhead: SeekAhead = SeekAhead(logger)
    ) : HighLatencyReductionStrategy(logger) {

        /**
         * Set by either apply branch and cleared by revert, so a revert without a prior effective
         * apply is a no-op with no telemetry.
         */
        private var active = false

        override fun apply(player: Player) {
            val latency = player.liveLatency
            // Latency from 3001 to 4999 gets a speed-up only if the rate is not already raised;
            // for example, 4000 ms with rate 1.0 and 3500 buffered qualifies, while exactly 3000
            // falls through to the warning.
            if (latency in 3001L until 5000L
                && player.playbackRate < 1.05f
                && player.bufferDuration >= 3000L) {
                active = true
                // Seek ahead's revert only logs, but the call keeps the switch symmetric with the
                // other branch.
                seekAhead.revert(player)
                increasePlaybackRate.apply(player)
                // The telemetry values are read from the player after the strategy call, not
                // before it.
                telemetry.report(
                    TelemetryData.PlaybackQuality.HighLatencyReductionApplied(
                        name = "increase-playback-rate",
                        playerPosition = player.position,
                        playerStreamerSid = player.streamerSid,
                        playerVolume = player.volume,
                        playerLiveLatency = player.liveLatency
                    )
                )
            } else if (latency >= 5000L
                && player.bufferDuration >= 5000L) {
                active = true
                // Resets the rate to 1.0 before seeking, so a speed-up from an earlier call does
                // not stay in effect.
                increasePlaybackRate.revert(player)
                seekAhead.apply(player)
                telemetry.report(
                    TelemetryData.PlaybackQuality.HighLatencyReductionApplied(
                        name = "seek-ahead",
                        playerPosition = player.position,
                        playerStreamerSid = player.streamerSid,
                        playerVolume = player.volume,
                        playerLiveLatency = player.liveLatency
                    )
                )
            } else {
                logger.w(className, "No strategy applied for live latency: $latency")
            }
        }

        override fun revert(player: Player) {
            if (active) {
                increasePlaybackRate.revert(player)
                seekAhead.revert(player)
                telemetry.report(
                    TelemetryData.PlaybackQuality.HighLatencyReductionReverted(
                        playerPosition = player.position,
                        playerStreamerSid = player.streamerSid,
                        playerVolume = player.volume,
                        playerLiveLatency = player.liveLatency
                    )
                )
                active = false
            }
        }
    }
}
