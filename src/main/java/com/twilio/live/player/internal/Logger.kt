/*
 * Gates each Android log call on Player.logLevel, which is read again at every call. A change of
 * level therefore applies to all messages logged afterwards, including those of players that
 * already exist.
 */
package com.twilio.live.player.internal

import android.util.Log
import com.twilio.live.player.LogLevel
import com.twilio.live.player.Player

/**
 * Writes to [Log] only the messages whose level [Player.logLevel] lets through.
 */
class Logger {

    fun d(tag: String, message: String) {
        if (LogLevel.DEBUG.enabled(Player.logLevel)) {
            Log.d(tag, message)
        }
    }

    fun w(tag: String, message: String) {
        if (LogLevel.WARNING.enabled(Player.logLevel)) {
            Log.w(tag, message)
        }
    }

    fun e(tag: String, message: String) {
        if (LogLevel.ERROR.enabled(Player.logLevel)) {
            Log.e(tag, message)
        }
    }
}
