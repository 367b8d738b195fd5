package com.twilio.live.player

/**
 * Declaration order matters: enabled() compares ordinals, so later entries are more verbose.
 */
@Suppress("unused")
enum class LogLevel {
    OFF,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    ;

    // True when [level] is not OFF and is at least as verbose as this level.
    internal fun enabled(level: LogLevel): Boolean =
        level != OFF &&
            level >= this
}
