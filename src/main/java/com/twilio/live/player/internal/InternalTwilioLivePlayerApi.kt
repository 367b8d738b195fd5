package com.twilio.live.player.internal

/**
 * Marks API that is internal to the player library and may change without notice.
 */
@RequiresOptIn(message = "This API is internal to the player library")
@Retention(AnnotationRetention.BINARY)
annotation class InternalTwilioLivePlayerApi
