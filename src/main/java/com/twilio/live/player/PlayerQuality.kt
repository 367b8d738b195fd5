/*
 * Immutable description of one video rendition, compared on all six fields.
 */
package com.twilio.live.player

data class PlayerQuality(
    val bitrate: Int,
    val codecs: String,
    val framerate: Float,
    val height: Int,
    val width: Int,
    val name: String
)
