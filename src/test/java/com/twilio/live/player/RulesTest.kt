/*
 * Checks on their own the rules that Player relies on: the state transition table, log level
 * filtering, back-off arithmetic, reading the grant from a token, and how telemetry subscriptions
 * behave. The transition table is compared over every pair of states; the other rules are checked
 * with small worked inputs.
 */
package com.twilio.live.player

import com.twilio.live.player.internal.ExponentialBackOff
import com.twilio.live.player.internal.PlaybackGrant
import com.twilio.live.player.internal.PlaybackGrantProvider
import com.twilio.live.player.telemetry.Telemetry
import com.twilio.live.player.telemetry.TelemetryData
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the player's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun stateTransitions() {
        // ENDED allows no way out, and IDLE cannot go straight to PLAYING or BUFFERING.
        val allowed = mapOf(
            PlayerState.IDLE to setOf(PlayerState.READY, PlayerState.ENDED),
            PlayerState.READY to setOf(PlayerState.IDLE, PlayerState.PLAYING, PlayerState.BUFFERING, PlayerState.ENDED),
            PlayerState.PLAYING to setOf(PlayerState.IDLE, PlayerState.BUFFERING, PlayerState.ENDED),
            PlayerState.BUFFERING to setOf(PlayerState.PLAYING, PlayerState.IDLE, PlayerState.ENDED),
            PlayerState.ENDED to emptySet()
        )
        // All 25 ordered pairs are compared, including a state with itself, which is never
        // allowed.
        for (from in PlayerState.values()) {
            for (to in PlayerState.values()) {
                assertEquals("$from -> $to", to in allowed.getValue(from), from.isValidTransition(to))
            }
        }
    }

    @Test
    fun logLevelLetsThroughItsOwnAndLessVerboseLevels() {
        // A message level passes when the configured level is at least as verbose, so DEBUG lets
        // ERROR through while INFO blocks DEBUG. Under OFF nothing passes, not even OFF itself.
        assertTrue(LogLevel.ERROR.enabled(LogLevel.DEBUG))
        assertTrue(LogLevel.WARNING.enabled(LogLevel.WARNING))
        assertFalse(LogLevel.DEBUG.enabled(LogLevel.INFO))
        assertFalse(LogLevel.ERROR.enabled(LogLevel.OFF))
        assertFalse(LogLevel.OFF.enabled(LogLevel.OFF))
    }

    @Test
    fun backOffGrowsToItsCapAndStopsAfterTheMaximumElapsedTime() {
        // With no randomization the intervals are 1000, ×2.5 = 2500, then 6250, then 15625 capped
        // to 8000, and 8000 after that.
        val fixed = ExponentialBackOff(1000, 0.0, 2.5, 8000, 60000)
        assertEquals(listOf(1000L, 2500L, 6250L, 8000L, 8000L), List(5) { fixed.nextBackOffMillis() })

        val randomized = ExponentialBackOff(1000, 0.25, 2.5, 8000, 60000)
        // A randomization of 0.25 keeps the first interval within 1000 ± 250.
        repeat(50) {
            randomized.reset()
            assertTrue(randomized.nextBackOffMillis()!! in 750L..1250L)
        }

        // Never past the maximum elapsed time, and nothing once it has gone by.
        fixed.startTimeNanos -= TimeUnit.SECONDS.toNanos(59)
        assertTrue(fixed.nextBackOffMillis()!! <= 1000L)
        // 61 s have now elapsed, which is past the allowance, so no interval is returned until
        // reset restarts both the clock and the interval.
        fixed.startTimeNanos -= TimeUnit.SECONDS.toNanos(2)
        assertNull(fixed.nextBackOffMillis())
        fixed.reset()
        assertEquals(1000L, fixed.nextBackOffMillis())
    }

    @Test
    fun playbackGrantIsReadFromTheTokenPayload() {
        // A payload whose base64url form holds '-' and '_'.
        val url = "https://example.test/live.m3u8?v=>>>???"
        val accessToken = token(url, "SID2")
        assertTrue(accessToken.split(".")[1].let { '-' in it || '_' in it })
        assertEquals(PlaybackGrant(url, "SID2"), PlaybackGrantProvider().getPlaybackGrant(accessToken))

        val noSid = "h." + segment("""{"grants":{"player":{"playbackUrl":"$url"}}}""") + ".s"
        val grantsNotObject = "h." + segment("""{"grants":"player"}""") + ".s"
        // Two segments, an undecodable payload, a missing sid and a grants value that is not an
        // object are all rejected with code 20101.
        for (bad in listOf("h.p", "h.%%%.s", noSid, grantsNotObject)) {
            val e = assertThrows(PlayerException::class.java) { PlaybackGrantProvider().getPlaybackGrant(bad) }
            assertEquals(20101, e.code)
        }
        val e = assertThrows(PlayerException::class.java) { PlaybackGrantProvider().getPlaybackGrant(noSid) }
        // The missing sid surfaces as a wrapped JSONException.
        assertTrue(e.wrappedException is JSONException)
    }

    @Test
    fun telemetryDeliversToEachSubscriberByItsLatestPredicate() {
        val telemetry = Telemetry()
        val received = mutableListOf<TelemetryData>()
        val subscriber: (TelemetryData) -> Unit = { received += it }
        telemetry.subscribe(subscriber)
        // Subscribing the same function again replaces its predicate instead of adding a second
        // subscription.
        telemetry.subscribe(subscriber) { it is TelemetryData.Connection.Connected }

        telemetry.report(TelemetryData.Connection.Connecting())
        telemetry.report(TelemetryData.Connection.Connected("SID1"))
        telemetry.unsubscribe(subscriber)
        telemetry.report(TelemetryData.Connection.Connected("SID1"))

        // Connecting is filtered out, Connected arrives once rather than twice, and nothing
        // arrives after unsubscribe.
        assertEquals(1, received.size)
        assertEquals("Connection.Connected(playerStreamerSid=SID1)", received.single().toString())
    }
}
