/*
 * Produces growing, randomized retry delays that are capped in total by a maximum elapsed time.
 * Each call to nextBackOffMillis jitters the current interval, then grows that interval by the
 * multiplier up to a ceiling, and returns null once the time budget is used. reset restores the
 * first interval and restarts the clock, so a caller should reset after a success before starting
 * a new series of retries.
 */
package com.twilio.live.player.internal

import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Spreads [currentIntervalMillis] over [currentIntervalMillis] ± [randomizationFactor] times itself,
 * picking the point that [randomValue] (from 0 inclusive to 1 exclusive) gives.
 */
private fun getRandomValueFromInterval(
    randomizationFactor: Double,
    randomValue: Double,
    currentIntervalMillis: Int
): Int {
    // Example with interval 500 and factor 0.5: delta 250, range 250..750, and randomValue below 1
    // gives 250 + r*501, truncated to 250..750.
    val delta = randomizationFactor * currentIntervalMillis
    val minInterval = currentIntervalMillis - delta
    val maxInterval = currentIntervalMillis + delta
    // The +1 widens the span so that, after truncation, the upper bound itself can be returned.
    return (minInterval + randomValue * (maxInterval - minInterval + 1)).toInt()
}

internal class ExponentialBackOff(
    val initialIntervalMillis: Int = DEFAULT_INITIAL_INTERVAL_MILLIS,
    val randomizationFactor: Double = DEFAULT_RANDOMIZATION_FACTOR,
    val multiplier: Double = DEFAULT_MULTIPLIER,
    val maxIntervalMillis: Int = DEFAULT_MAX_INTERVAL_MILLIS,
    val maxElapsedTimeMillis: Int = DEFAULT_MAX_ELAPSED_TIME_MILLIS
) {
    var currentIntervalMillis = initialIntervalMillis
        private set
    /**
     * The start time comes from the millisecond wall clock converted to nanoseconds, so it has
     * only millisecond resolution and moves if the system clock changes.
     */
    var startTimeNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())

    val elapsedTimeMillis: Long
        get() {
            val diffNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()) - startTimeNanos
            return TimeUnit.NANOSECONDS.toMillis(diffNanos)
        }

    fun reset() {
        currentIntervalMillis = initialIntervalMillis
        startTimeNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
    }

    /** Returns the next back off interval in milliseconds or null if max elapsed time has been reached. */
    fun nextBackOffMillis(): Long? {
        // Once elapsed time passes the maximum, every later call returns null until reset is
        // called.
        if (elapsedTimeMillis > maxElapsedTimeMillis) {
            return null
        }

        val randomValue = Math.random()
        // The randomized value is taken before the interval grows, so the first call jitters
        // around the initial interval.
        val randomizedInterval = getRandomValueFromInterval(randomizationFactor, randomValue, currentIntervalMillis)
        incrementCurrentInterval()

        // Caps the delay at the remaining budget; for example, with 900000 max and 899800 elapsed,
        // the result is at most 200.
        return min(randomizedInterval.toLong(), maxElapsedTimeMillis - elapsedTimeMillis)
    }

    private fun incrementCurrentInterval() {
        // Comparing against max divided by multiplier stops growth before it would pass the
        // ceiling; with the defaults, 40000 or more jumps straight to 60000, while smaller values
        // go 500, 750, 1125 and so on.
        currentIntervalMillis = if (currentIntervalMillis >= maxIntervalMillis / multiplier) {
            maxIntervalMillis
        } else {
            (currentIntervalMillis * multiplier).toInt()
        }
    }

    companion object {
        private const val DEFAULT_INITIAL_INTERVAL_MILLIS = 500
        private const val DEFAULT_RANDOMIZATION_FACTOR = 0.5
        private const val DEFAULT_MULTIPLIER = 1.5
        private const val DEFAULT_MAX_INTERVAL_MILLIS = 60000
        private const val DEFAULT_MAX_ELAPSED_TIME_MILLIS = 60000 * 15 // 15 minutes
    }
}
