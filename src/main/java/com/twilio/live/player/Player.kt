/*
 * Wraps one playback engine behind the public player API. connect reads the playback grant from
 * the token and constructs the player, whose init registers its own engine listener, then the
 * adapter for the app's listener, and only then loads the grant's URL. Engine callbacks update
 * state, connected, videoSize and lastQuality and report telemetry, while the public setters
 * forward to the engine and report what changed. From the first READY a quality summary runs, and
 * while PLAYING a latency check reposts itself every second to apply or revert latency reduction.
 * disconnect stops both before releasing the engine, and every report goes to the one companion
 * Telemetry.
 */
package com.twilio.live.player

import android.content.Context
import android.net.Uri
import android.view.Surface
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.TextMetadataCue
import com.twilio.live.player.internal.HighLatencyReductionStrategy
import com.twilio.live.player.internal.IvsPlayer
import com.twilio.live.player.internal.IvsPlayerListenerAdapter
import com.twilio.live.player.internal.Logger
import com.twilio.live.player.internal.PlaybackGrant
import com.twilio.live.player.internal.PlaybackGrantProvider
import com.twilio.live.player.internal.QualitySummaryReporter
import com.twilio.live.player.internal.callbackHandler
import com.twilio.live.player.internal.className
import com.twilio.live.player.internal.toIvsLogLevel
import com.twilio.live.player.internal.toTwilioPlayerException
import com.twilio.live.player.internal.toTwilioPlayerQuality
import com.twilio.live.player.internal.toTwilioPlayerState
import com.twilio.live.player.internal.toTwilioPlayerStats
import com.twilio.live.player.telemetry.Telemetry
import com.twilio.live.player.telemetry.TelemetryData
import com.amazonaws.ivs.player.Player as IvsEngine
import com.amazonaws.ivs.player.PlayerException as IvsPlayerException

/**
 * Plays the live stream that an access token grants. Created with [connect]; callbacks reach the
 * [PlayerListener] on the thread that connected, and telemetry reaches the subscribers of
 * [telemetry].
 */
class Player private constructor(
    context: Context,
    playbackGrant: PlaybackGrant,
    playerListener: PlayerListener
) {
    private val logger = Logger()
    /**
     * This single handler is shared by the engine wrapper, the summary reporter and the latency
     * check, so all their work is posted to one looper.
     */
    private val handler = callbackHandler()
    private val ivsPlayer = IvsPlayer(context, handler, logger)

    /**
     * Attached to every telemetry report this player makes.
     */
    internal val streamerSid: String = playbackGrant.playerStreamerSid

    /**
     * Changes only along the transitions that [PlayerState.isValidTransition] allows.
     */
    var state: PlayerState = PlayerState.IDLE
        private set

    /**
     * Rebuilt from the engine on every read, so it always reflects the engine's current list.
     */
    val qualities: Set<PlayerQuality>
        get() = ivsPlayer.qualities.map { it.toTwilioPlayerQuality() }.toSet()

    /**
     * Setting one of [qualities] other than the current one selects it.
     */
    var quality: PlayerQuality
        get() = ivsPlayer.quality.toTwilioPlayerQuality()
        set(value) {
            // The old quality is read before the engine changes, so the report runs from old to
            // new, for example 720p to 480p. A value that matches none of the engine's qualities,
            // or that equals the current one, changes nothing and reports nothing.
            val from = quality
            val ivsQuality = ivsPlayer.qualities.firstOrNull { it.toTwilioPlayerQuality() == value }
            if (value != from && ivsQuality != null) {
                ivsPlayer.setQuality(ivsQuality)
                telemetry.report(
                    TelemetryData.PlaybackQuality.QualitySet(
                        from, value, position, streamerSid, volume, liveLatency
                    )
                )
            }
        }

    var isMuted: Boolean
        get() = ivsPlayer.isMuted
        set(value) {
            // Only an actual change reaches the engine and telemetry, so muting twice reports
            // Muted once.
            if (value != ivsPlayer.isMuted) {
                ivsPlayer.isMuted = value
                telemetry.report(
                    if (value) {
                        TelemetryData.Playback.Muted(position, streamerSid, state)
                    } else {
                        TelemetryData.Playback.Unmuted(position, streamerSid, state)
                    }
                )
            }
        }

    var volume: Float
        get() = ivsPlayer.volume
        set(value) {
            // The old volume is read first so the report carries both values, for example 1.0 to
            // 0.25.
            val from = ivsPlayer.volume
            ivsPlayer.setVolume(value)
            telemetry.report(
                TelemetryData.Playback.VolumeSet(from, value, position, streamerSid, state)
            )
        }

    /**
     * The view the video is rendered into; the engine follows the surfaces of the latest view set.
     */
    var playerView: PlayerView? = null
        set(value) {
            // The observer is removed from the old view first, so a surface change on a detached
            // view no longer reaches the engine. The new view's current surface is then handed
            // over at once, and setting null passes null to the engine.
            field?.surfaceObservable?.removeObserver(onSurfaceChanged)
            field = value
            value?.surfaceObservable?.addObserver(onSurfaceChanged)
            ivsPlayer.setSurface(value?.surfaceObservable?.value)
        }

    internal val position: Long
        get() = ivsPlayer.position

    internal val liveLatency: Long
        get() = ivsPlayer.liveLatency

    /**
     * This is the media buffered ahead of the playhead, for example 5000 buffered minus 3000
     * played gives 2000 ms.
     */
    internal val bufferDuration: Long
        get() = ivsPlayer.bufferedPosition - ivsPlayer.position

    internal var playbackRate: Float
        get() = ivsPlayer.playbackRate
        set(value) {
            ivsPlayer.playbackRate = value
        }

    internal val stats: PlayerStats
        get() = ivsPlayer.statistics.toTwilioPlayerStats()

    internal fun seekTo(position: Long) = ivsPlayer.seekTo(position)

    /**
     * Kept as one field so that the same lambda instance that was added to a view can later be
     * removed from it.
     */
    private val onSurfaceChanged: (Surface?) -> Unit = { ivsPlayer.setSurface(it) }

    // True from the first READY on: errors are then playback errors, not connection errors.
    private var connected = false
    /**
     * Starts at 0x0, so the first size report runs from 0x0 to the first real size.
     */
    private var videoSize = VideoDimensions(0, 0)
    /**
     * Null until the engine names its first quality, so that first one is not reported as a
     * change.
     */
    private var lastQuality: PlayerQuality? = null

    private val qualitySummaryReporter =
        QualitySummaryReporter(this, telemetry, REPORTING_INTERVAL_MS, handler, logger)
    private val highLatencyReductionStrategy =
        HighLatencyReductionStrategy.IncreasePlaybackRateOrSeekAhead(logger, telemetry)

    /**
     * Reposts itself while playing, so the live latency is checked once per interval.
     */
    private val latencyCheck = object : Runnable {
        override fun run() {
            // The comparison is strict, so a latency of exactly 3000 ms reverts the reduction.
            if (liveLatency > HIGH_LATENCY_MS) {
                highLatencyReductionStrategy.apply(this@Player)
            } else {
                highLatencyReductionStrategy.revert(this@Player)
            }
            handler.postDelayed(this, LATENCY_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Added before the app's listener, so [state] is current when the app's callback runs.
     */
    private val ivsPlayerListener = object : IvsEngine.Listener() {
        override fun onCue(cue: Cue) {
            // Only text metadata cues are reported; all other cues are ignored here.
            if (cue is TextMetadataCue) {
                telemetry.report(
                    TelemetryData.TimedMetadataTelemetry.Received(cue.startTime, streamerSid)
                )
            }
        }

        override fun onDurationChanged(duration: Long) = Unit

        override fun onStateChanged(ivsState: IvsEngine.State) {
            val newState = ivsState.toTwilioPlayerState()
            // An invalid transition leaves state unchanged and reports nothing.
            if (!state.isValidTransition(newState)) {
                logger.w(this@Player.className, "Dropping invalid transition $state -> $newState")
                return
            }
            val from = state
            state = newState
            telemetry.report(TelemetryData.PlaybackState.Changed(from, newState, streamerSid))
            // connected turns true only once, so a later return to READY from IDLE neither reports
            // Connected again nor restarts the summary.
            if (newState == PlayerState.READY && !connected) {
                connected = true
                telemetry.report(TelemetryData.Connection.Connected(streamerSid))
                qualitySummaryReporter.start()
            }
            // Removing any pending check before reposting keeps at most one check queued, and
            // leaving PLAYING stops the checks.
            handler.removeCallbacks(latencyCheck)
            if (newState == PlayerState.PLAYING) {
                handler.postDelayed(latencyCheck, LATENCY_CHECK_INTERVAL_MS)
            }
        }

        override fun onError(exception: IvsPlayerException) {
            val playerException = exception.toTwilioPlayerException()
            telemetry.report(
                if (connected) {
                    TelemetryData.Playback.Error(playerException, position, streamerSid, state)
                } else {
                    TelemetryData.Connection.Error(playerException, streamerSid)
                }
            )
        }

        override fun onRebuffering() {
            telemetry.report(TelemetryData.Playback.Rebuffering(position, streamerSid, state))
        }

        override fun onNetworkUnavailable() {
            telemetry.report(TelemetryData.Connection.NetworkUnavailable(streamerSid))
        }

        override fun onSeekCompleted(time: Long) = Unit

        override fun onVideoSizeChanged(width: Int, height: Int) {
            val to = VideoDimensions(width, height)
            // Reported before videoSize is updated, so the report runs from the old size to the
            // new one; the view then gets the new size to fit.
            telemetry.report(
                TelemetryData.PlaybackQuality.VideoSizeChanged(
                    videoSize, to, position, streamerSid, volume, liveLatency
                )
            )
            videoSize = to
            playerView?.updateVideoSize(to)
        }

        override fun onQualityChanged(quality: Quality) {
            val to = quality.toTwilioPlayerQuality()
            // No report is made when lastQuality is null, so the first quality after load counts
            // only as the starting point.
            lastQuality?.let {
                telemetry.report(
                    TelemetryData.PlaybackQuality.QualityChanged(
                        it, to, position, streamerSid, volume, liveLatency
                    )
                )
            }
            lastQuality = to
        }
    }

    init {
        // Log level and listeners are set before load, so no engine callback or log from loading
        // is missed.
        ivsPlayer.setLogLevel(logLevel.toIvsLogLevel())
        ivsPlayer.addListener(ivsPlayerListener)
        ivsPlayer.addListener(IvsPlayerListenerAdapter(this, playerListener, logger))
        ivsPlayer.load(Uri.parse(playbackGrant.playbackUrl))
    }

    fun play() {
        // The check uses the engine's state rather than state, which arrives later through a
        // callback. The report carries state as it was before play took effect.
        if (ivsPlayer.state != IvsEngine.State.PLAYING) {
            ivsPlayer.play()
            telemetry.report(TelemetryData.Playback.Played(position, streamerSid, state))
        }
    }

    fun pause() {
        // Pause acts only while the engine is playing or buffering, and the report carries the
        // state from before the pause, for example PLAYING.
        if (ivsPlayer.state == IvsEngine.State.PLAYING || ivsPlayer.state == IvsEngine.State.BUFFERING) {
            ivsPlayer.pause()
            telemetry.report(TelemetryData.Playback.Paused(position, streamerSid, state))
        }
    }

    /**
     * Stops reporting, releases the engine and reports [TelemetryData.Connection.Disconnected].
     */
    fun disconnect() {
        // The reporter and the latency check are stopped first, so neither posted task runs
        // against the released engine.
        qualitySummaryReporter.stop()
        handler.removeCallbacks(latencyCheck)
        ivsPlayer.release()
        telemetry.report(TelemetryData.Connection.Disconnected(streamerSid))
    }

    companion object {
        /**
         * All three values are in milliseconds: a summary each second, a latency check each
         * second, and 3000 ms as the latency that counts as high.
         */
        private const val REPORTING_INTERVAL_MS = 1000L
        private const val LATENCY_CHECK_INTERVAL_MS = 1000L
        private const val HIGH_LATENCY_MS = 3000L

        /**
         * The one telemetry that every player reports to.
         */
        @JvmStatic
        val telemetry = Telemetry()

        /**
         * What the library logs; applied to the engine of each player connected afterwards.
         */
        @JvmStatic
        var logLevel = LogLevel.OFF

        /**
         * Connects to the stream that [accessToken] grants and starts loading it.
         *
         * @throws PlayerException with code 20101 when the access token cannot be read.
         */
        @JvmStatic
        fun connect(context: Context, accessToken: String, listener: PlayerListener): Player {
            // Connecting is reported before the token is parsed, so a bad token still yields
            // Connecting followed by Error.
            telemetry.report(TelemetryData.Connection.Connecting())
            val playbackGrant = try {
                PlaybackGrantProvider().getPlaybackGrant(accessToken)
            } catch (e: PlayerException) {
                // No grant has been read at this point, so the error carries an empty streamer
                // sid, and the same exception is rethrown to the caller.
                telemetry.report(TelemetryData.Connection.Error(e, ""))
                throw e
            }
            return Player(context, playbackGrant, listener)
        }
    }
}
