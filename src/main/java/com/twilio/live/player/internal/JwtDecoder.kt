/*
 * Splits a JWT on dots, requires exactly three segments, and Base64-decodes the middle (payload)
 * segment into a string using the platform default charset.
 */
package com.twilio.live.player.internal

import android.util.Base64
import java.nio.charset.Charset

internal class JwtDecoder {

    fun decodePayload(jwt: String): String {
        val jwtSegments = splitToken(jwt)
        require(jwtSegments.size == 3)
        return base64Decode(jwtSegments[1])
    }

    private fun splitToken(token: String): Array<String> {
        return token.split(".").toTypedArray()
    }

    private fun base64Decode(str: String): String {
        // Maps the URL-safe characters '-' and '_' back to '+' and '/' so the standard Android
        // decoder accepts the segment.
        var urlSafeString = str.replace("-", "+")
        urlSafeString = urlSafeString.replace("_", "/")
        val jwtDecoded = Base64.decode(urlSafeString, Base64.NO_WRAP or Base64.NO_PADDING)
        return String(jwtDecoded, Charset.defaultCharset())
    }
}
