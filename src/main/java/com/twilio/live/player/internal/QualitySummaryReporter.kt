/*
 * Periodically sends telemetry a playback-quality summary of the player's stats, position,
 * streamer sid, volume and live latency. start posts a self-rescheduling runnable on the handler
 * to run after one interval. stop removes pending posts and clears the flag. Both check that they
 * run on the thread that built the reporter.
 */
package com.twilio.live.player.internal

import android.os.Handler
import com.twilio.live.player.Player
import com.twilio.live.player.telemetry.Telemetry
import com.twilio.live.player.telemetry.TelemetryData

internal class QualitySummaryReporter(
    private val player: Player,
    private val telemetry: Telemetry,
    private val reportingIntervalMs: Long,
    private val handler: Handler,
    private val logger: Logger,
    private val threadChecker: ThreadChecker = ThreadChecker()
) {

    @Volatile
    private var reporting = false

    private val reporter = object : Runnable {
        override fun run() {
            // Checked on each run so that a run already dequeued after stop neither reports nor
            // reschedules.
            if (reporting) {
                telemetry.report(
                    TelemetryData.PlaybackQuality.Summary(
                        player.stats,
                        player.position,
                        player.streamerSid,
                        player.volume,
                        player.liveLatency
                    )
                )
                handler.postDelayed(this, reportingIntervalMs)
            }
        }
    }

    fun start() {
        threadChecker.checkSafelyIsOnValidThread("start quality summary reporter")
        if (!reporting) {
            logger.d(className, "starting quality summary reporter")
            handler.postDelayed(reporter, reportingIntervalMs)
            // A second start while reporting only logs, so the loop is never posted twice.
            reporting = true
        } else {
            logger.d(className, "quality summary reporting is already reporting")
        }
    }

    fun stop() {
        threadChecker.checkSafelyIsOnValidThread("stop quality summary reporter")
        logger.d(className, "stopping quality summary reporter")
        handler.removeCallbacks(reporter)
        reporting = false
    }
}
