/*
 * Wraps an existing Player and implements the same interface by passing each call straight to it.
 * Getters return the wrapped player's values as read, and setters forward their arguments
 * unchanged. The only added logic is in getQualities, which swaps a null set for an empty one.
 * Because the class is open, a subclass can override a single call and let the rest keep
 * forwarding. Listener registration, surface and loading are all held by the wrapped player, so
 * this wrapper keeps no state of its own.
 */
package com.twilio.live.player.internal

import android.net.Uri
import android.view.Surface
import com.amazonaws.ivs.player.Player
import com.amazonaws.ivs.player.Quality
import com.amazonaws.ivs.player.Statistics

/**
 * The wrapped player is private and set only at construction, so every call reaches that one
 * instance.
 */
open class DefaultIvsPlayer(private val player: Player) : Player {

    /**
     * Forwards release to the wrapped player; no state here is cleared, so later calls still reach
     * the released instance.
     */
    override fun release() {
        player.release()
    }

    override fun getAudioSessionId(): Int {
        return player.audioSessionId
    }

    override fun getState(): Player.State {
        return player.state
    }

    override fun getPosition(): Long {
        return player.position
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun getBufferedPosition(): Long {
        return player.bufferedPosition
    }

    override fun getVersion(): String {
        return player.version
    }

    /**
     * Listeners are registered on the wrapped player itself, so removeListener must be given the
     * same instance to detach it.
     */
    override fun addListener(listener: Player.Listener) {
        player.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
    }

    override fun isMuted(): Boolean {
        return player.isMuted
    }

    /**
     * Kotlin property assignment here calls the wrapped player's setter for the muted flag.
     */
    override fun setMuted(muted: Boolean) {
        player.isMuted = muted
    }

    override fun setLooping(looping: Boolean) {
        player.setLooping(looping)
    }

    /**
     * A null surface is passed through unchanged rather than being filtered out here.
     */
    override fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun load(uri: Uri) {
        player.load(uri)
    }

    /**
     * The two load overloads stay separate, so the media type is only sent when the caller
     * supplies one.
     */
    override fun load(uri: Uri, mediaType: String) {
        player.load(uri, mediaType)
    }

    override fun setVolume(volume: Float) {
        player.setVolume(volume)
    }

    override fun getVolume(): Float {
        return player.volume
    }

    override fun getPlaybackRate(): Float {
        return player.playbackRate
    }

    override fun setPlaybackRate(rate: Float) {
        player.playbackRate = rate
    }

    override fun seekTo(position: Long) {
        player.seekTo(position)
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun getQualities(): Set<Quality> {
        // A null set from the wrapped player becomes a new empty mutable set, so callers can
        // iterate the result without a null check; for example, a player with no qualities yields
        // an empty set.
        return player.qualities ?: mutableSetOf()
    }

    override fun getQuality(): Quality {
        return player.quality
    }

    override fun setQuality(quality: Quality) {
        player.setQuality(quality)
    }

    /**
     * The adaptive flag goes along unchanged; the one-argument overload above leaves that choice
     * to the wrapped player.
     */
    override fun setQuality(quality: Quality, adaptive: Boolean) {
        player.setQuality(quality, adaptive)
    }

    override fun isAutoQualityMode(): Boolean {
        return player.isAutoQualityMode
    }

    override fun setAutoQualityMode(enable: Boolean) {
        // Assigning the Kotlin property forwards the flag to the wrapped player's auto quality
        // setter.
        player.isAutoQualityMode = enable
    }

    override fun setAutoInitialBitrate(bitrate: Int) {
        player.setAutoInitialBitrate(bitrate)
    }

    override fun setAutoMaxBitrate(bitrate: Int) {
        player.setAutoMaxBitrate(bitrate)
    }

    override fun setAutoMaxVideoSize(width: Int, height: Int) {
        player.setAutoMaxVideoSize(width, height)
    }

    override fun setAutoMaxQuality(quality: Quality) {
        player.setAutoMaxQuality(quality)
    }

    override fun setInitialBufferDuration(duration: Long) {
        player.setInitialBufferDuration(duration)
    }

    override fun isLiveLowLatency(): Boolean {
        return player.isLiveLowLatency
    }

    override fun setLiveLowLatencyEnabled(enable: Boolean) {
        player.setLiveLowLatencyEnabled(enable)
    }

    override fun setRebufferToLive(enable: Boolean) {
        player.setRebufferToLive(enable)
    }

    override fun getAverageBitrate(): Long {
        return player.averageBitrate
    }

    override fun getBandwidthEstimate(): Long {
        return player.bandwidthEstimate
    }

    override fun getLiveLatency(): Long {
        return player.liveLatency
    }

    override fun getStatistics(): Statistics {
        return player.statistics
    }

    override fun getSessionId(): String {
        return player.sessionId
    }

    override fun setLogLevel(logLevel: Player.LogLevel) {
        player.setLogLevel(logLevel)
    }

    override fun setOrigin(origin: String) {
        player.setOrigin(origin)
    }
}
