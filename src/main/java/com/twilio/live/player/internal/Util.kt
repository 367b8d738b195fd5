/*
 * Handler, naming and check helpers. callbackHandler binds to the calling thread's looper, or to
 * the main looper if the thread has none. runOrPost runs inline on the handler's thread and posts
 * otherwise.
 */
package com.twilio.live.player.internal

import android.os.Handler
import android.os.Looper

internal fun callbackHandler(): Handler = Looper.myLooper()?.let {
    Handler(it)
} ?: Handler(Looper.getMainLooper())

internal fun Handler.runOrPost(runnable: Runnable) {
    if (Thread.currentThread() == looper.thread) {
        runnable.run()
    } else {
        post(runnable)
    }
}

internal val Any.className: String
    get() = javaClass.simpleName

internal val Any.superClassName: String
    get() = javaClass.superclass.simpleName

@Suppress("InvalidBooleanExpressionMutationTest")
internal fun checkSafely(
    condition: Boolean,
    message: String,
    checkFailed: ((String) -> Unit)?
) {
    if (!condition) {
        // A failed condition without a callback is dropped.
        checkFailed?.invoke(message)
    }
}
