/*
 * Holds a width and height pair as an immutable value with structural equality.
 */
package com.twilio.live.player

data class VideoDimensions(val width: Int, val height: Int)
