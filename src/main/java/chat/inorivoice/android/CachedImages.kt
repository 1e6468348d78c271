/*
 * Builds Coil requests and routes backend public URLs through InoriImage so that
 * CachedImageFactory handles them.
 */
package chat.inorivoice.android

import android.content.Context
import coil.request.CachePolicy
import coil.request.ImageRequest
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Backend /public/ URLs load through the account-scoped image cache with the
 * account's Authorization header; every other URL loads directly without it. */
fun imageRequest(context: Context, m: InoriModel, url: String?): ImageRequest {
  // A null URL gives a request with no data.
  if (url == null) return ImageRequest.Builder(context).build()
  val parsed = runCatching { url.toHttpUrl() }.getOrNull()
  // A URL that fails to parse is treated as non-backend.
  val rpc = parsed != null && parsed.host == ORIGIN.toHttpUrl().host && parsed.port == ORIGIN.toHttpUrl().port && parsed.scheme == "https" && parsed.encodedPath.startsWith("/public/")
  if (!rpc) return ImageRequest.Builder(context).data(url).build()
  val expiry = parsed!!.queryParameter("expires")?.toLongOrNull()
  val account = m.ownId.toString()
  return ImageRequest.Builder(context)
      .data(InoriImage(url, m.ownId))
      .memoryCacheKey(AppCache.key(account, url) + (expiry?.let { "|$it" } ?: ""))
      .addHeader("Authorization", "Bearer ${m.rpc.token}")
      .apply {
        if (isPrivateAttachmentUrl(url)) {
          // Private attachment URLs are kept out of both caches.
          memoryCachePolicy(CachePolicy.DISABLED).diskCachePolicy(CachePolicy.DISABLED)
        } else if (expiry != null && expiry <= System.currentTimeMillis()) {
          // An already expired URL is not reused from the memory cache.
          memoryCachePolicy(CachePolicy.DISABLED)
        }
      }
      .build()
}
