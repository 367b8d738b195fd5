package com.twilio.live.player.telemetry

import java.util.concurrent.ConcurrentHashMap

/**
 * Telemetry is used to describe certain Player actions.
 *
 * Telemetry can be subscribed to when certain Player actions happen, providing application developers
 * with means to implement additional player or application specific functionalities.
 *
 * Note: in most cases [TelemetryData.Connection.Error], [TelemetryData.Playback.Error] [TelemetryData.PlaybackQuality.Summary]
 * telemetries are enough to solve most cases.
 */
class Telemetry internal constructor() {

    /**
     * Keyed by the subscriber lambda itself, so unsubscribe only works with the same instance that
     * was subscribed. The concurrent map lets subscribe and unsubscribe run while report is
     * iterating.
     */
    private val subscribers: MutableMap<((TelemetryData) -> Unit), ((TelemetryData) -> Boolean)> =
        ConcurrentHashMap()

    internal fun report(data: TelemetryData) {
        // Iteration is weakly consistent: a subscriber added or removed during a report may or may
        // not receive that report. An exception from any predicate or subscriber ends delivery to
        // the rest and reaches the caller.
        subscribers.forEach {
            if (it.value.invoke(data)) {
                it.key.invoke(data)
            }
        }
    }

    /**
     * Registers a [TelemetryData] subscriber.
     *
     * @param telemetrySubscriber subscriber of telemetry data,
     * @param telemetryPredicate predicate determining if subscriber should be notified for a given TelemetryData instance.
     * By default, it's always true. Be aware that as it applies to all subscribers, expensive predicates
     * should be avoided, especially when many subscribers are expected.
     */
    fun subscribe(
        telemetrySubscriber: (TelemetryData) -> Unit,
        telemetryPredicate: (TelemetryData) -> Boolean = { true }
    ) {
        // Subscribing the same lambda again replaces its predicate instead of adding a second
        // entry.
        subscribers[telemetrySubscriber] = telemetryPredicate
    }

    /**
     * Removes a telemetry data subscriber.
     *
     * @param telemetrySubscriber - reference to the subscriber registered
     */
    fun unsubscribe(telemetrySubscriber: (TelemetryData) -> Unit) = subscribers.remove(telemetrySubscriber)

}
