@file:JvmName("IvsPlayerKt")

package com.twilio.live.player.internal

/**
 * All durations are in milliseconds and are passed to ExponentialBackOff.
 */
internal const val INITIAL_FAILED_LOAD_DELAY_MS = 1000
internal const val MAX_LOAD_RETRY_INTERVAL_MS = 8000
internal const val MAX_LOAD_TIMEOUT_MS = 16000
internal const val LOAD_RETRY_MULTIPLIER = 2.5
internal const val LOAD_RETRY_RANDOMIZATION = 0.25
