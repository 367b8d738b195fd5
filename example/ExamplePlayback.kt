/*
 * Drives one player through the public API the way an app would, printing everything it hears. It
 * builds an access token for the local playlist, connects with a listener that prints each
 * callback, and subscribes a printer to the shared telemetry. It then plays, switches to another
 * quality, mutes, makes the engine raise a text cue and pauses before it disconnects. Each step is
 * followed by runFor, because engine callbacks and telemetry are delivered through the main looper
 * and would not print until it runs.
 */
package com.twilio.live.player.example

import com.amazonaws.ivs.player.ShadowPlayerFactory
import com.twilio.live.player.Player
import com.twilio.live.player.PlayerException
import com.twilio.live.player.PlayerListener
import com.twilio.live.player.PlayerQuality
import com.twilio.live.player.PlayerState
import com.twilio.live.player.PlayerView
import com.twilio.live.player.TimedMetadata
import com.twilio.live.player.VideoDimensions
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Plays example/stream.m3u8 through the library, doing the host app's part: Robolectric is the
 * Android host and the stand-in engine of stubs/ plays the stream. Run it with
 * `mvn -B -q test -Dtest=ExamplePlayback -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExamplePlayback {

    // An access token as the app's server hands it out; the library does not read the signature.
    private fun accessToken(playbackUrl: String): String {
        // Token segments are base64url without padding, so both the header and the grants JSON go
        // through the same encoder.
        fun segment(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val grants = """{"grants":{"player":{"playbackUrl":"$playbackUrl","playerStreamerSid":"ST-example"}}}"""
        // The result has the header.payload.signature shape, and the signature part is literal
        // text.
        return segment("""{"alg":"HS256","typ":"JWT"}""") + "." + segment(grants) + ".signature"
    }

    // Lets the main looper run for a while, as the app's main thread would.
    private fun runFor(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun play() {
        val context = RuntimeEnvironment.getApplication()
        // Subscribed before connect, so the Connecting report is printed as well.
        Player.telemetry.subscribe({ println("  telemetry: $it") })

        val player = Player.connect(
            context,
            accessToken(File("example/stream.m3u8").absoluteFile.toURI().toString()),
            object : PlayerListener {
                override fun onStateChanged(player: Player, playerState: PlayerState) =
                    println("listener: state $playerState")

                override fun onFailed(player: Player, playerException: PlayerException) =
                    println("listener: failed ${playerException.code} ${playerException.explanation}")

                override fun onTimedMetadata(player: Player, metadata: TimedMetadata) =
                    println("listener: timed metadata $metadata")

                override fun onRebuffering(player: Player) = println("listener: rebuffering")

                override fun onNetworkUnavailable(player: Player) = println("listener: network unavailable")

                override fun onVideoSizeChanged(player: Player, videoSize: VideoDimensions) =
                    println("listener: video size $videoSize")

                override fun onQualityChanged(player: Player, quality: PlayerQuality) =
                    println("listener: quality ${quality.name}")
            }
        )
        // Running the due tasks without advancing the clock lets the player reach READY, so the
        // engine's qualities are known before they are printed.
        runFor(0)
        println("qualities: ${player.qualities.map { it.name }}")

        // The view is laid out at 1280x720 so it has a size to fit the video into.
        player.playerView = PlayerView(context).apply { layout(0, 0, 1280, 720) }
        println("play")
        player.play()
        runFor(3000)

        println("choose ${player.qualities.last().name}")
        // toSet keeps the engine's order, so last() is the last variant the engine lists.
        player.quality = player.qualities.last()
        runFor(1000)

        println("mute")
        player.isMuted = true
        println("the stream sends a cue")
        // getLatest returns the engine that the most recent connect created.
        ShadowPlayerFactory.getLatest().raiseCue("""{"poll":"Which song next?"}""")
        runFor(1000)

        println("pause")
        player.pause()
        // Lets the pause state change arrive before disconnect releases the engine.
        runFor(0)
        println("disconnect")
        player.disconnect()
    }
}
