/*
 * Builds shareable HTTPS links that carry a channel id and an optional message id as query
 * parameters, keeping only the host and port of the origin.
 */
package chat.inorivoice.android

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Returns null for a non-positive id or for an origin that does not parse or is not HTTPS; the
 * origin's path is dropped.
 */
fun publicChannelLink(channelId: Int, origin: String): String? {
  if (channelId <= 0) return null
  val parsed = origin.toHttpUrlOrNull()?.takeIf(HttpUrl::isHttps) ?: return null
  return HttpUrl.Builder()
    .scheme("https")
    .host(parsed.host)
    .port(parsed.port)
    .addQueryParameter("channel", channelId.toString())
    .build()
    .toString()
}

fun publicMessageLink(channelId: Int, messageId: Int, origin: String = ORIGIN): String? {
  if (channelId <= 0 || messageId <= 0) return null
  val parsed = origin.toHttpUrlOrNull()?.takeIf(HttpUrl::isHttps) ?: return null
  return HttpUrl.Builder()
    .scheme("https")
    .host(parsed.host)
    .port(parsed.port)
    .addQueryParameter("channel", channelId.toString())
    .addQueryParameter("message", messageId.toString())
    .build()
    .toString()
}
