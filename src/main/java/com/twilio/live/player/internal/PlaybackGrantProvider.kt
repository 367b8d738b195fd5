/*
 * Turns an access token into a PlaybackGrant by decoding the JWT payload and reading
 * grants.player.playbackUrl and playerStreamerSid from its JSON. The class and method are open,
 * and the decoder is a constructor parameter with a default.
 */
package com.twilio.live.player.internal

import com.twilio.live.player.ACCESS_TOKEN_INVALID_EXCEPTION
import com.twilio.live.player.ACCESS_TOKEN_INVALID_EXCEPTION_MESSAGE
import com.twilio.live.player.PlayerException
import org.json.JSONObject

internal open class PlaybackGrantProvider(
    private val jwtDecoder: JwtDecoder = JwtDecoder()
) {

    open fun getPlaybackGrant(accessToken: String): PlaybackGrant {
        try {
            val jwtPayload = jwtDecoder.decodePayload(accessToken)
            val jwtJson = JSONObject(jwtPayload)
            // A missing grants key or a non-object value fails here (JSONException or
            // ClassCastException), and the catch below converts it.
            val grantsJson = jwtJson.get("grants") as JSONObject
            val playerGrant = grantsJson.getJSONObject("player")
            val playbackUrl = playerGrant.getString("playbackUrl")
            val playerStreamerSid = playerGrant.getString("playerStreamerSid")
            return PlaybackGrant(
                playbackUrl = playbackUrl,
                playerStreamerSid = playerStreamerSid
            )
        } catch (e: Exception) {
            // Every failure, including the three-segment require in decodePayload and Base64
            // errors, surfaces as one PlayerException with the original exception as cause.
            throw PlayerException(
                ACCESS_TOKEN_INVALID_EXCEPTION, ACCESS_TOKEN_INVALID_EXCEPTION_MESSAGE, null, e
            )
        }
    }
}
