package com.twilio.live.player.telemetry

import com.twilio.live.player.PlayerException
import com.twilio.live.player.PlayerQuality
import com.twilio.live.player.PlayerState
import com.twilio.live.player.PlayerStats
import com.twilio.live.player.VideoDimensions
import com.twilio.live.player.internal.className
import com.twilio.live.player.internal.superClassName

/**
 * Telemetry data is reported for an interesting state change happening in the Player to Telemetry
 * subscribers.
 *
 * @param timestamp timestamp reported when telemetry data was created, milliseconds since epoch.
 */
sealed class TelemetryData(val timestamp: Long = System.currentTimeMillis()) {

    /**
     * Evaluated while the base constructor runs, before any subclass property is assigned, so it
     * must not depend on subclass fields. The timestamp default is filled in at that point too,
     * because no subtype passes its own value.
     */
    protected val classNamePrefix = "${this.superClassName}.${this.className}"

    /**
     * The base class for player connection telemetry data.
     */
    sealed class Connection(val playerStreamerSid: String) : TelemetryData() {
        /**
         * Connecting is the only Connection subtype created without a sid from its caller.
         */
        class Connecting : Connection("")
        class Connected(playerStreamerSid: String) : Connection(playerStreamerSid)
        class NetworkUnavailable(playerStreamerSid: String) : Connection(playerStreamerSid)
        class Disconnected(playerStreamerSid: String) : Connection(playerStreamerSid)
        /**
         * Error adds the exception to the text. Connected, NetworkUnavailable and Disconnected use
         * the base toString below.
         */
        class Error(val playerException: PlayerException, playerStreamerSid: String) :
            Connection(playerStreamerSid) {
            override fun toString() =
                "$classNamePrefix(playerException=$playerException, playerStreamerSid=$playerStreamerSid)"
        }

        /**
         * Shared by the subtypes that add no fields. The prefix is built from the runtime class,
         * so each subtype still prints its own name.
         */
        override fun toString() =
            "$classNamePrefix(playerStreamerSid=$playerStreamerSid)"
    }

    /**
     * The base class for player primary functionality telemetry data.
     */
    sealed class Playback(
        val playerPosition: Long,
        val playerStreamerSid: String,
        val playerState: PlayerState
    ) : TelemetryData() {
        /**
         * Reported after the [Player.play] call when from other states.
         */
        class Played(playerPosition: Long, playerStreamerSid: String, playerState: PlayerState) :
            Playback(playerPosition, playerStreamerSid, playerState)

        /**
         * Reported after the [Player.pause] call when from other states.
         */
        class Paused(playerPosition: Long, playerStreamerSid: String, playerState: PlayerState) :
            Playback(playerPosition, playerStreamerSid, playerState)

        /**
         * Reported after the [Player.mute] call when from other states.
         */
        class Muted(playerPosition: Long, playerStreamerSid: String, playerState: PlayerState) :
            Playback(playerPosition, playerStreamerSid, playerState)

        /**
         * Reported after the [Player.unmute] call when from other states.
         */
        class Unmuted(playerPosition: Long, playerStreamerSid: String, playerState: PlayerState) :
            Playback(playerPosition, playerStreamerSid, playerState)

        /**
         * Reported after [Player.setVolume].
         */
        class VolumeSet(
            val from: Float,
            val to: Float,
            playerPosition: Long,
            playerStreamerSid: String,
            playerState: PlayerState
        ) : Playback(playerPosition, playerStreamerSid, playerState) {
            /**
             * Adds the volume from/to pair ahead of the shared Playback fields.
             */
            override fun toString() =
                "$classNamePrefix(from=$from, to=$to, playerPosition=$playerPosition, playerStreamerSid=$playerStreamerSid, playerState=$playerState)"
        }

        /**
         * Error is the only Playback subtype carrying a PlayerException.
         */
        class Error(
            val playerException: PlayerException,
            playerPosition: Long,
            playerStreamerSid: String,
            playerState: PlayerState
        ) : Playback(playerPosition, playerStreamerSid, playerState) {
            override fun toString() =
                "$classNamePrefix(playerException=$playerException, playerPosition=$playerPosition, playerStreamerSid=$playerStreamerSid, playerState=$playerState)"
        }

        /**
         * Reported every second while player playback position is updated and [PlayerState.BUFFERING].
         */
        class Rebuffering(playerPosition: Long, playerStreamerSid: String, playerState: PlayerState) :
            Playback(playerPosition, playerStreamerSid, playerState)

        /**
         * Shared by Played, Paused, Muted, Unmuted and Rebuffering, which add no fields of their
         * own.
         */
        override fun toString() =
            "$classNamePrefix(playerPosition=$playerPosition, playerStreamerSid=$playerStreamerSid, playerState=$playerState)"
    }

    /**
     * The base class for player playback quality telemetry data.
     */
    sealed class PlaybackQuality(
        val playerPosition: Long,
        val playerStreamerSid: String,
        val playerVolume: Float,
        val playerLiveLatency: Long
    ) : TelemetryData() {
        /**
         * Reported when [Player.setQuality] is called requesting a [PlayerQuality] different
         * than the one currently selected.
         *
         * Note that the actual quality change may not happen immediately as it's decided by the media
         * quality strategy used. To listen to applied [PlayerQuality] use [QualityChanged]
         * instead.
         */
        class QualitySet(
            val from: PlayerQuality,
            val to: PlayerQuality,
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            /**
             * Prints the requested from/to qualities, which may differ from what QualityChanged
             * later reports.
             */
            override fun toString() =
                "$classNamePrefix(from=$from, to=$to, playerPosition=$playerPosition, " +
                        "playerStreamerSid=$playerStreamerSid, playerVolume=$playerVolume, " +
                        "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Reported every second while Player has [PlayerState.READY].
         *
         * @see [PlayerStats].
         */
        class Summary(
            val playerStats: PlayerStats,
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            /**
             * Embeds playerStats through its own toString.
             */
            override fun toString() = "$classNamePrefix(playerStats=$playerStats, " +
                    "playerPosition=$playerPosition, " +
                    "playerStreamerSid=$playerStreamerSid, " +
                    "playerVolume=$playerVolume, " +
                    "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Reported every time bitrate changes.
         */
        class QualityChanged(
            val from: PlayerQuality,
            val to: PlayerQuality,
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            override fun toString() =
                "$classNamePrefix(from=$from, to=$to, playerPosition=$playerPosition, " +
                        "playerStreamerSid=$playerStreamerSid, playerVolume=$playerVolume, " +
                        "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Reported every time [VideoDimensions] changes.
         */
        class VideoSizeChanged(
            val from: VideoDimensions,
            val to: VideoDimensions,
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            override fun toString() =
                "$classNamePrefix(from=$from, to=$to, playerPosition=$playerPosition, " +
                        "playerStreamerSid=$playerStreamerSid, playerVolume=$playerVolume, " +
                        "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Reported every second when high latency reduction strategy has been applied.
         */
        class HighLatencyReductionApplied(
            val name: String,
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            /**
             * Prints name under the label strategy and leaves playerVolume out of the text,
             * although the value is still stored.
             */
            override fun toString() =
                "$classNamePrefix(strategy=$name, playerPosition=$playerPosition, " +
                        "playerStreamerSid=$playerStreamerSid, " +
                        "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Reported every second when strategy high latency reduction has been disabled.
         */
        class HighLatencyReductionReverted(
            playerPosition: Long,
            playerStreamerSid: String,
            playerVolume: Float,
            playerLiveLatency: Long
        ) : PlaybackQuality(playerPosition, playerStreamerSid, playerVolume, playerLiveLatency) {
            /**
             * Like HighLatencyReductionApplied, leaves playerVolume out of the text.
             */
            override fun toString() =
                "$classNamePrefix(playerPosition=$playerPosition, playerStreamerSid=$playerStreamerSid, " +
                        "playerLiveLatency=$playerLiveLatency)"
        }

        /**
         * Every subtype shown here overrides this, so it only applies to a subtype added without
         * its own toString.
         */
        override fun toString() =
            "$classNamePrefix(playerPosition=$playerPosition, playerStreamerSid=$playerStreamerSid, " +
                    "playerVolume=$playerVolume, playerLiveLatency=$playerLiveLatency)"
    }

    /**
     * The base class for Player State Telemetry data.
     */
    sealed class PlaybackState(val playerStreamerSid: String) : TelemetryData() {
        /**
         * PlaybackState has no toString of its own, so each new subtype needs one to print its
         * fields.
         */
        class Changed(val from: PlayerState, val to: PlayerState, playerStreamerSid: String) :
            PlaybackState(playerStreamerSid) {
            override fun toString() =
                "$classNamePrefix(from=$from, to=$to, playerStreamerSid=$playerStreamerSid)"
        }
    }

    /**
     * The base class for Player timed metadata data.
     */
    sealed class TimedMetadataTelemetry(val playerStreamerSid: String) : TelemetryData() {
        /**
         * TimedMetadataTelemetry has no toString of its own, so Received supplies the only text
         * form.
         */
        class Received(val timedMetadataTime: Long, playerStreamerSid: String) :
            TimedMetadataTelemetry(playerStreamerSid) {
            override fun toString() =
                "$classNamePrefix(timedMetadataTime=$timedMetadataTime, playerStreamerSid=$playerStreamerSid)"
        }
    }
}
