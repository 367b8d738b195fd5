/*
 * Wraps an IVS Player so that callers see one listener interface, while the wrapper retries failed
 * loads of streams that are not yet available. Callers register listeners through addListener. The
 * first one also registers a single proxy with the underlying player, and the proxy fans every
 * callback out to the registered set. load(uri) stores the URL once and starts loading. A 404
 * not-available error before the stream has ever reached READY is not forwarded; instead the load
 * is posted again on the handler after a back-off delay, and release cancels any pending retry
 * before releasing the player.
 */
@file:JvmName("IvsPlayerKt")

package com.twilio.live.player.internal

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.amazonaws.ivs.player.Cue
import com.amazonaws.ivs.player.ErrorType
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.PlayerException
import com.amazonaws.ivs.player.Quality
import java.nio.ByteBuffer

/**
 * Back-off timings in milliseconds, plus two factors, passed in this order to the
 * ExponentialBackOff below; retrying stops once it returns no further delay.
 */
internal const val INITIAL_FAILED_LOAD_DELAY_MS = 1000
internal const val MAX_LOAD_RETRY_INTERVAL_MS = 8000
internal const val MAX_LOAD_TIMEOUT_MS = 16000
internal const val LOAD_RETRY_MULTIPLIER = 2.5
internal const val LOAD_RETRY_RANDOMIZATION = 0.25

class IvsPlayer(
    context: Context,
    private val handler: Handler,
    private val logger: Logger,
    player: Player = Player.Factory.create(context)
) : DefaultIvsPlayer(player) {

    private val threadChecker = ThreadChecker()

    /**
     * Set only by load(uri), and its initialization is what marks the single permitted load; every
     * retry reloads this same value.
     */
    private lateinit var url: Uri

    /** Optional listeners that are notified via [addListener] and removed with [removeListener] **/
    private val listeners: MutableSet<Player.Listener> = mutableSetOf()

    /**
     * Automatically attempts to retry load operations of nonexistent streams.
     */
    private val exponentialBackOff = ExponentialBackOff(
            INITIAL_FAILED_LOAD_DELAY_MS,
            LOAD_RETRY_RANDOMIZATION,
            LOAD_RETRY_MULTIPLIER,
            MAX_LOAD_RETRY_INTERVAL_MS,
            MAX_LOAD_TIMEOUT_MS
    )

    /**
     * Kept as one instance so that release can cancel a pending retry with removeCallbacks, which
     * matches by reference; a new lambda each time would not match.
     */
    private val loadRunnable = Runnable { load() }

    /**
     * Latches true on the first READY and is never cleared, so once the stream has played, every
     * error goes to listeners instead of being retried.
     */
    private var reachedReady = false

    /** Player.Listener that proxies all callbacks to listeners **/
    private val ivsPlayerListenerProxy =
            object : Player.Listener() {

                override fun onCue(cue: Cue) = listeners.forEach { it.onCue(cue) }

                override fun onDurationChanged(duration: Long) =
                        listeners.forEach { it.onDurationChanged(duration) }

                override fun onStateChanged(state: Player.State) {
                    if (state == Player.State.READY && !reachedReady) {
                        reachedReady = true
                    }
                    listeners.forEach { it.onStateChanged(state) }
                }

                override fun onError(exception: PlayerException) {
                    // Asked for on every error before the other checks, recoverable or not; a null
                    // delay ends retrying and the error is forwarded.
                    val nextBackOff = exponentialBackOff.nextBackOffMillis()
                    if (recoverableError(exception) && nextBackOff != null && !reachedReady) {
                        logger.w(
                                className,
                                "Observed recoverable error. Retrying load in $nextBackOff"
                        )
                        // The error is swallowed here: listeners hear nothing until a retry
                        // succeeds or a later error is forwarded.
                        handler.postDelayed(loadRunnable, nextBackOff)
                    } else {
                        logger.e(
                                className,
                                "onError: $exception, recoverableError: ${recoverableError(
                                    exception
                                )}, nextBackOff=$nextBackOff"
                        )
                        listeners.forEach { it.onError(exception) }
                    }
                }

                override fun onRebuffering() = listeners.forEach { it.onRebuffering() }

                override fun onSeekCompleted(time: Long) =
                        listeners.forEach { it.onSeekCompleted(time) }

                override fun onVideoSizeChanged(width: Int, height: Int) =
                        listeners.forEach { it.onVideoSizeChanged(width, height) }

                override fun onQualityChanged(quality: Quality) =
                        listeners.forEach { it.onQualityChanged(quality) }

                override fun onAnalyticsEvent(name: String, properties: String) =
                        listeners.forEach { it.onAnalyticsEvent(name, properties) }

                override fun onMetadata(mediaType: String, data: ByteBuffer) =
                        listeners.forEach { it.onMetadata(mediaType, data) }

                override fun onNetworkUnavailable() = listeners.forEach {
                    it.onNetworkUnavailable()
                }
            }


    override fun addListener(listener: Player.Listener) {
        logger.d(className, "addListener")
        threadChecker.checkSafelyIsOnValidThread("add listener") { e ->
            logger.e(className, e)
        }
        /** Setup proxy listener as the primary listener to the underlying player */
        if (listeners.isEmpty()) {
            // Runs only when the set goes from empty to non-empty, so the underlying player holds
            // the proxy once however many listeners are added; re-adding an existing listener
            // leaves the set unchanged.
            super.addListener(ivsPlayerListenerProxy)
        }
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        logger.d(className, "removeListener")
        threadChecker.checkSafelyIsOnValidThread("remove listener") { e ->
            logger.e(className, e)
        }
        listeners.remove(listener)
        /** Remove the proxy listener if there are no more listeners */
        if (listeners.isEmpty()) {
            // Detaching the proxy when the set empties stops all callbacks, including onError, so
            // no new retry can be scheduled with nobody listening.
            super.removeListener(ivsPlayerListenerProxy)
        }
    }

    override fun load(uri: Uri) {
        logger.d(className, "load")
        threadChecker.checkSafelyIsOnValidThread("load") { e ->
            logger.e(className, e)
        }
        // A second call throws IllegalStateException; retries go through the private load(), which
        // skips this check.
        check(!this::url.isInitialized) { "The load operation is only permitted once" }
        /**
         * Reset the exponential back off timer to account for the time difference between creating
         * the player and calling load(..).
         */
        exponentialBackOff.reset()
        url = uri
        load()
    }

    private fun load() {
        super.load(url)
    }

    override fun release() {
        logger.d(className, "release")
        threadChecker.checkSafelyIsOnValidThread("release") { e ->
            logger.e(className, e)
        }
        // Cancel a queued retry first so that loadRunnable cannot call load on a released player.
        handler.removeCallbacks(loadRunnable)
        super.release()
    }

    /**
     * Only a not-available error with code 404 counts; a network error, or a 404 of another error
     * type, is forwarded at once.
     */
    private fun recoverableError(exception: PlayerException): Boolean =
            exception.errorType == ErrorType.ERROR_NOT_AVAILABLE && exception.code == 404
}
