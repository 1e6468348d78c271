/*
 * Turns an export payload into bytes: for PNG, base64 decoded after the first comma and required
 * non-empty; otherwise validated JSON as UTF-8.
 */
package chat.inorivoice.android

import android.util.Base64

import org.json.JSONObject

internal fun channelToolBytes(png: Boolean, encoded: String): ByteArray = if (png) {
    Base64.decode(encoded.substringAfter(','), 0).also { check(it.isNotEmpty()) }
} else {
    // Parsing only validates that the payload is JSON.
    JSONObject(encoded)
    encoded.toByteArray(Charsets.UTF_8)
}
