/*
 * Remembers the constructing thread by default and compares the current thread to it; a mismatch
 * builds a message and hands it to an optional callback rather than throwing.
 */
package com.twilio.live.player.internal

internal class ThreadChecker(private val thread: Thread = Thread.currentThread()) {

    fun checkSafelyIsOnValidThread(
        action: String = "perform operation",
        checkFailed: ((String) -> Unit)? = null
    ) {
        val errorMessage = "Attempting to $action from ${Thread.currentThread().name} " +
            "thread when this should be done from ${thread.name} thread"
        // With a null checkFailed, a mismatch has no effect.
        checkSafely(isOnValidThread(), errorMessage, checkFailed)
    }

    fun isOnValidThread(): Boolean {
        return thread == Thread.currentThread()
    }
}
