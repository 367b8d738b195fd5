/*
 * Runs Player end to end on Robolectric against the engine that ShadowPlayerFactory hands out.
 * Playlists are written to temporary files, tokens are built with token(), and time is advanced
 * with idle() so that posted callbacks, retries and periodic checks run. Listener callbacks are
 * collected as strings in events and telemetry in reports. The subscriber is added before each
 * test, and after each test it is removed and logLevel is reset, because both live in global
 * companion state. connect() and playing() bring a player to READY or PLAYING, and playing()
 * clears events so that assertions see only what the test itself triggers.
 */
package com.twilio.live.player

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.Log
import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.ShadowPlayerFactory
import com.amazonaws.ivs.player.StandInPlayer
import com.sun.net.httpserver.HttpServer
import com.twilio.live.player.telemetry.TelemetryData
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import com.amazonaws.ivs.player.Player as IvsEngine

/**
 * Two variants are listed, and only the first has a VIDEO name. The tests expect the second to be
 * named by its URI, 480p/index.m3u8.
 */
internal const val PLAYLIST = """#EXTM3U
#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS="avc1.4d401f,mp4a.40.2",FRAME-RATE=30.0,VIDEO="720p"
720p/index.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=854x480,CODECS="avc1.4d401e,mp4a.40.2",FRAME-RATE=30.0
480p/index.m3u8
"""

/** A JSON object as a token segment: base64url, unpadded. */
internal fun segment(json: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

/** An access token of the shape PlaybackGrantProvider reads; the signature is not read. */
internal fun token(playbackUrl: String, streamerSid: String = "SID1"): String {
    val payload = """{"grants":{"player":{"playbackUrl":"$playbackUrl","playerStreamerSid":"$streamerSid"}}}"""
    return segment("""{"alg":"HS256"}""") + "." + segment(payload) + ".signature"
}

/**
 * With the default of 0 the clock is not advanced; this only runs the tasks that are already due.
 */
internal fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val events = mutableListOf<String>()
    private val reports = mutableListOf<TelemetryData>()
    private val subscriber: (TelemetryData) -> Unit = { reports += it }
    private val listener = object : PlayerListener {
        override fun onStateChanged(player: Player, playerState: PlayerState) {
            events += "state $playerState"
        }

        override fun onFailed(player: Player, playerException: PlayerException) {
            events += "failed ${playerException.code}"
        }

        override fun onTimedMetadata(player: Player, metadata: TimedMetadata) {
            events += "metadata ${metadata.time} ${metadata.metadata}"
        }

        override fun onRebuffering(player: Player) {
            events += "rebuffering"
        }

        override fun onNetworkUnavailable(player: Player) {
            events += "network unavailable"
        }

        override fun onVideoSizeChanged(player: Player, videoSize: VideoDimensions) {
            events += "size ${videoSize.width}x${videoSize.height}"
        }

        override fun onQualityChanged(player: Player, quality: PlayerQuality) {
            events += "quality ${quality.name}"
        }
    }

    // Always the most recently created engine, so after a second connect it refers to the new
    // player's engine.
    private val engine: StandInPlayer
        get() = ShadowPlayerFactory.getLatest()

    @Before
    fun subscribe() = Player.telemetry.subscribe(subscriber)

    @After
    fun unsubscribe() {
        Player.telemetry.unsubscribe(subscriber)
        Player.logLevel = LogLevel.OFF
    }

    // The default URL writes the playlist afresh in the temporary folder, and the trailing idle
    // lets the player reach READY before returning.
    private fun connect(url: String = File(folder.root, "stream.m3u8").apply { writeText(PLAYLIST) }.toURI().toString()) =
        Player.connect(RuntimeEnvironment.getApplication(), token(url), listener).also { idle() }

    // Only events are cleared, so reports still hold everything from connect onward.
    private fun playing() = connect().apply {
        play()
        idle()
        events.clear()
    }

    private inline fun <reified T : TelemetryData> reported() = reports.filterIsInstance<T>()

    @Test
    fun connectReachesReadyAndReportsTheConnection() {
        val player = connect()

        assertEquals(PlayerState.READY, player.state)
        // On connect the listener hears READY first, then the initial quality, then the video
        // size.
        assertEquals(listOf("state READY", "quality 720p", "size 1280x720"), events)
        val connection = reported<TelemetryData.Connection>()
        assertTrue(connection[0] is TelemetryData.Connection.Connecting)
        assertEquals("SID1", (connection[1] as TelemetryData.Connection.Connected).playerStreamerSid)
    }

    @Test
    fun malformedTokenThrowsAccessTokenInvalid() {
        val e = assertThrows(PlayerException::class.java) {
            // This token has only two segments, so no grant can be read from it.
            Player.connect(RuntimeEnvironment.getApplication(), "header.payload", listener)
        }

        assertEquals(20101, e.code)
        // The exception that was thrown is the same instance that was reported.
        assertSame(e, (reports.last() as TelemetryData.Connection.Error).playerException)
    }

    @Test
    fun streamNotLiveYetIsRetriedAndPlaysOnceItExists() {
        val stream = File(folder.root, "later.m3u8")
        // The file does not exist yet, so the player stays IDLE while the engine keeps retrying.
        // The 2000 ms idle lets it find the file once it is written.
        val player = connect(stream.toURI().toString())
        assertEquals(PlayerState.IDLE, player.state)

        stream.writeText(PLAYLIST)
        idle(2000)
        player.play()
        idle()

        assertEquals(PlayerState.PLAYING, player.state)
        assertTrue(reported<TelemetryData.Connection.Error>().isEmpty())
    }

    @Test
    fun tooManyViewersAndOtherNotAvailableErrorsFail() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request is answered with status 429 and, given -1, no body.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(429, -1); exchange.close() }
        server.start()
        try {
            connect("http://${server.address.address.hostAddress}:${server.address.port}/live.m3u8")
        } finally {
            server.stop(0)
        }
        // The failure comes before the first READY, so it is reported as a connection error.
        assertEquals(listOf("failed 56008"), events)
        assertEquals(56008, reported<TelemetryData.Connection.Error>().single().playerException.code)

        // Once playing, a stream gone (404) is no longer retried.
        playing()
        engine.raiseError(ErrorType.ERROR_NOT_AVAILABLE, 404)
        // The 5000 ms idle is long enough for a retry to show, yet only one failure arrives.
        idle(5000)
        assertEquals(listOf("failed 56007"), events)
        assertEquals(56007, reported<TelemetryData.Playback.Error>().single().playerException.code)
    }

    @Test
    fun playAndPause() {
        val player = connect()
        player.play()
        // Only one Played is reported, so the second call finds the engine already playing.
        player.play()
        idle(2000)
        assertEquals(PlayerState.PLAYING, player.state)
        assertEquals(2000L, player.position)

        player.pause()
        player.pause()
        idle(1000)
        assertEquals(PlayerState.IDLE, player.state)
        // The position stays frozen at 2000 while the player is paused.
        assertEquals(2000L, player.position)
        assertEquals(1, reported<TelemetryData.Playback.Played>().size)
        assertEquals(PlayerState.PLAYING, reported<TelemetryData.Playback.Paused>().single().playerState)

        player.play()
        idle()
        assertEquals(PlayerState.PLAYING, player.state)
    }

    @Test
    fun muteUnmuteAndVolume() {
        val player = connect()
        player.isMuted = true
        // The repeated mute changes nothing, so the reports hold Muted, Unmuted and VolumeSet,
        // three in all.
        player.isMuted = true
        assertTrue(engine.isMuted)
        player.isMuted = false
        player.volume = 0.25f

        assertFalse(player.isMuted)
        assertEquals(0.25f, engine.volume)
        val playback = reported<TelemetryData.Playback>()
        assertTrue(playback[0] is TelemetryData.Playback.Muted)
        assertTrue(playback[1] is TelemetryData.Playback.Unmuted)
        val volumeSet = playback[2] as TelemetryData.Playback.VolumeSet
        // The engine's volume starts at 1, which becomes the from value of the report.
        assertEquals(1f to 0.25f, volumeSet.from to volumeSet.to)
        assertEquals(3, playback.size)
    }

    @Test
    fun qualitiesAreListedChosenAndTheirChangesReported() {
        val player = connect()
        val high = PlayerQuality(2500000, "avc1.4d401f,mp4a.40.2", 30f, 720, 1280, "720p")
        // Codecs and frame rate come from the playlist's CODECS and FRAME-RATE. The name is the
        // URI because this variant has no VIDEO attribute.
        val low = PlayerQuality(1200000, "avc1.4d401e,mp4a.40.2", 30f, 480, 854, "480p/index.m3u8")
        assertEquals(setOf(high, low), player.qualities)
        assertEquals(high, player.quality)
        events.clear()

        player.quality = low
        // Setting the same quality again reports no second QualitySet.
        player.quality = low
        idle()

        assertEquals(low, player.quality)
        assertEquals(listOf("quality 480p/index.m3u8", "size 854x480"), events)
        val set = reported<TelemetryData.PlaybackQuality.QualitySet>().single()
        assertEquals(high to low, set.from to set.to)
        val changed = reported<TelemetryData.PlaybackQuality.QualityChanged>().single()
        assertEquals(high to low, changed.from to changed.to)
        // The first size report came at connect, from 0x0 to 1280x720, so the quality switch's
        // report is the last one.
        val size = reported<TelemetryData.PlaybackQuality.VideoSizeChanged>().last()
        assertEquals(VideoDimensions(1280, 720) to VideoDimensions(854, 480), size.from to size.to)
    }

    @Test
    fun rendersIntoPlayerView() {
        val player = connect()
        val view = PlayerView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 1000, 1000)
        player.playerView = view
        // The surface appears only after the view is attached, so it reaches the engine through
        // the view's observer.
        view.onSurfaceTextureAvailable(SurfaceTexture(false), 1000, 1000)
        assertNotNull(engine.surface)
        assertSame(view.surfaceObservable.value, engine.surface)

        // 854x480 fits a 1000x1000 view at full width and 562 high.
        player.quality = player.qualities.last()
        idle()
        val values = FloatArray(9).also { view.getTransform(Matrix()).getValues(it) }
        assertEquals(1f, values[Matrix.MSCALE_X], 0.001f)
        assertEquals(480f / 854f, values[Matrix.MSCALE_Y], 0.001f)

        player.playerView = null
        // After the view is detached, a new surface on it never reaches the engine, and the null
        // set earlier has cleared the engine's surface.
        view.onSurfaceTextureAvailable(SurfaceTexture(false), 1000, 1000)
        assertNull(engine.surface)
    }

    @Test
    fun timedMetadata() {
        playing()
        // The playhead is at 1500 when the cue is raised, so the metadata and its telemetry carry
        // time 1500.
        idle(1500)
        engine.raiseCue("""{"question":"ready?"}""")
        idle()

        assertEquals(listOf("""metadata 1500 {"question":"ready?"}"""), events)
        assertEquals(1500L, reported<TelemetryData.TimedMetadataTelemetry.Received>().single().timedMetadataTime)
    }

    @Test
    fun playbackErrorsRebufferingAndNetworkUnavailable() {
        val codes = mapOf(
            ErrorType.OK to 0, ErrorType.ERROR to 56000, ErrorType.ERROR_TYPE_UNKNOWN to 56000,
            ErrorType.ERROR_AUTHORIZATION to 56001, ErrorType.ERROR_INVALID_DATA to 56002,
            ErrorType.ERROR_INVALID_PARAMETER to 56003, ErrorType.ERROR_INVALID_STATE to 56004,
            ErrorType.ERROR_NETWORK to 56005, ErrorType.ERROR_NETWORK_IO to 56006,
            ErrorType.ERROR_NOT_SUPPORTED to 56009, ErrorType.ERROR_NO_SOURCE to 56010,
            ErrorType.ERROR_TIMEOUT to 56011
        )
        val player = playing()
        // One error is raised per type in the map's insertion order, so the expected events follow
        // that order, with OK mapping to 0.
        codes.keys.forEach { engine.raiseError(it, 500) }
        idle()
        assertEquals(codes.values.map { "failed $it" }, events)
        // Index 1 is ErrorType.ERROR; its details combine the raised code 500 with the engine's
        // message and source.
        val error = reported<TelemetryData.Playback.Error>()[1].playerException
        assertEquals("500 - Raised by the stream - Source", error.details)
        assertTrue(error.wrappedException is com.amazonaws.ivs.player.PlayerException)
        events.clear()

        // A rebuffer lasting 2000 ms moves the player to BUFFERING and back to PLAYING once that
        // time has passed.
        engine.raiseRebuffering(2000)
        engine.raiseNetworkUnavailable()
        idle()
        assertEquals(PlayerState.BUFFERING, player.state)
        idle(2000)
        assertEquals(PlayerState.PLAYING, player.state)
        assertEquals(listOf("state BUFFERING", "rebuffering", "network unavailable", "state PLAYING"), events)
        assertEquals(PlayerState.BUFFERING, reported<TelemetryData.Playback.Rebuffering>().single().playerState)
        assertEquals(1, reported<TelemetryData.Connection.NetworkUnavailable>().size)

        engine.raiseEnded()
        idle()
        assertEquals(PlayerState.ENDED, player.state)
    }

    @Test
    fun telemetryDeliversStateChangesAndASummaryEverySecond() {
        val changes = mutableListOf<TelemetryData>()
        val changesOnly: (TelemetryData) -> Unit = { changes += it }
        // The predicate limits this subscriber to state changes.
        Player.telemetry.subscribe(changesOnly) { it is TelemetryData.PlaybackState.Changed }
        val player = playing()
        idle(3000)
        // Unsubscribed before the pause, so the PLAYING to IDLE change is not collected.
        Player.telemetry.unsubscribe(changesOnly)
        player.pause()
        idle()

        assertEquals(
            listOf(PlayerState.IDLE to PlayerState.READY, PlayerState.READY to PlayerState.PLAYING),
            changes.map { (it as TelemetryData.PlaybackState.Changed).let { c -> c.from to c.to } }
        )
        val summaries = reported<TelemetryData.PlaybackQuality.Summary>()
        // 3000 ms at one summary per 1000 ms gives three summaries. 90 decoded and rendered frames
        // is 3 s at the 720p variant's 30 fps, at its 2500000 bit rate.
        assertEquals(3, summaries.size)
        assertEquals(PlayerStats(2500000, 90, 0, 90), summaries.last().playerStats)
        assertEquals(3000L, summaries.last().playerPosition)
    }

    @Test
    fun highLatencyIsReducedAndTheReductionReverted() {
        val player = playing()
        // A latency of 4000 is above 3000, so the next check raises the rate to 1.05.
        engine.raiseLatency(4000, 4000)
        idle(1000)
        assertEquals(1.05f, player.playbackRate)

        engine.raiseLatency(6000, 6000)
        // From this position, 1000 ms at rate 1.05 gains 1050 ms before the seek adds its 3000.
        val position = player.position
        idle(1000)
        // At 6000 ms of latency the strategy seeks ahead instead, and the rate returns to 1.
        assertEquals(1f, player.playbackRate)
        // Seeks to 3000 before the end of the buffered content.
        assertEquals(position + 1050 + 3000, player.position)

        idle(1000)
        val applied = reported<TelemetryData.PlaybackQuality.HighLatencyReductionApplied>()
        assertEquals(listOf("increase-playback-rate", "seek-ahead"), applied.map { it.name })
        // After the seek the latency is 3000, which is not above the threshold, so the next check
        // reverts the reduction.
        assertEquals(3000L, reported<TelemetryData.PlaybackQuality.HighLatencyReductionReverted>().single().playerLiveLatency)
    }

    @Test
    fun logLevelFiltersLogsAndReachesTheEngine() {
        Player.logLevel = LogLevel.DEBUG
        connect()
        // DEBUG reaches the engine as its DEBUG level, and debug lines from the engine wrapper's
        // tag appear in the log.
        assertEquals(IvsEngine.LogLevel.DEBUG, engine.logLevel)
        assertTrue(ShadowLog.getLogs().any { it.type == Log.DEBUG && it.tag == "IvsPlayer" })

        ShadowLog.clear()
        Player.logLevel = LogLevel.OFF
        connect()
        // OFF reaches the engine as ERROR, and the wrapper writes nothing under its tag.
        assertEquals(IvsEngine.LogLevel.ERROR, engine.logLevel)
        assertTrue(ShadowLog.getLogs().none { it.tag == "IvsPlayer" })
    }

    @Test
    fun disconnectStopsReportingAndReleasesTheEngine() {
        val player = playing()
        player.disconnect()
        // A cue raised after release produces no listener event.
        engine.raiseCue("late")
        idle(3000)

        assertTrue(reports.last() is TelemetryData.Connection.Disconnected)
        // No time passed between play and disconnect, and the 3000 ms after it yields no summary
        // because the reporter was stopped.
        assertTrue(reported<TelemetryData.PlaybackQuality.Summary>().isEmpty())
        assertTrue(events.isEmpty())
    }
}
