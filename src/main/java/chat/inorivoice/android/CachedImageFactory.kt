/*
 * Serves account-scoped images to Coil from a persistent cache, and falls back to the network with
 * ETag revalidation. The fetcher made by create() decides between disk and network. fetchOnce()
 * serializes requests per key slot and limits concurrent downloads before calling fetchAsset(),
 * which downloads, enforces the 32 MiB limit and updates the store. The refreshing set and the
 * background scope let a stale entry be served at once while one revalidation per key runs.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

internal class CachedImageFactory(
    private val context: Context,
    private val http: OkHttpClient = OkHttpClient(),
) : Fetcher.Factory<InoriImage> {
  internal val store = AppCache.get(context)
  internal val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val network = Semaphore(3)
  /**
   * Holds keys whose background refresh is in flight; add() returns false for a key already
   * present, so only one refresh per key runs at a time.
   */
  internal val refreshing = ConcurrentHashMap.newKeySet<String>()
  // Striped locks: requests whose keys share a slot are fetched one at a time.
  private val fetchLocks = Array(64) { Mutex() }
  override fun create(data: InoriImage, options: Options, imageLoader: ImageLoader): Fetcher = object : Fetcher {
    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
      // The epoch read here, before any network work, is passed to every store write made for this
      // request.
      val key = AppCache.key(data.account.toString(), data.url)
      val epoch = store.epoch()
      // Private attachment URLs skip the persistent cache.
      val privateAttachment = isPrivateAttachmentUrl(data.url)
      val cached = if (privateAttachment) null else store.read(key)
      val parsed = data.url.toHttpUrl()
      val expiry = parsed.queryParameter("expires")?.toLongOrNull()
      val protectedVersion = parsed.queryParameter("accessToken") != null
      val now = System.currentTimeMillis()
      // A protected URL without a valid, future expiry is never served from disk.
      val expired = protectedVersion && (expiry == null || expiry <= now)
      // The freshness window is 5 minutes for URLs carrying accessToken and 60 minutes otherwise;
      // an entry checked 10 minutes ago is fresh for a plain URL and stale for a protected one.
      val fresh = cached != null && now - cached.checked < if (protectedVersion) 5 * 60_000 else 60 * 60_000
      // Plain URLs are served from disk even when stale, while stale protected entries fall
      // through to a blocking network fetch.
      if (cached != null && !expired && (!protectedVersion || fresh)) {
        // Only stale plain entries reach this refresh, which calls fetchAsset directly and passes
        // the cached copy so its ETag is sent.
        if (!fresh && refreshing.add(key)) background.launch {
          try {
            fetchAsset(data, options, cached, key, epoch)
          } catch (e: Exception) {
            // A failed background refresh keeps serving the cached copy.
          } finally {
            refreshing.remove(key)
          }
        }
        return@withContext result(cached, DataSource.DISK)
      }
      try {
        // fetchAsset throws LargeImage once a body exceeds 32 MiB.
        val loaded = fetchOnce(data, options, cached, key, epoch)
        result(loaded, DataSource.NETWORK)
      } catch (e: LargeImage) {
        // Oversized images are loaded by Coil's own fetcher for the URL instead.
        imageLoader.components.newFetcher(Uri.parse(data.url), options, imageLoader)!!.first.fetch()!!
      }
    }
  }

  internal class LargeImage : Exception()

  internal fun result(asset: CachedAsset, source: DataSource): SourceResult =
      SourceResult(ImageSource(Buffer().write(asset.bytes), context), asset.mime, source)

  internal suspend fun fetchOnce(data: InoriImage, options: Options, cached: CachedAsset?, key: String, epoch: Long): CachedAsset {
    /**
     * Masking the sign bit keeps the index in 0..63; a hashCode of -5 becomes 2147483643, which
     * maps to slot 59.
     */
    val lock = fetchLocks[key.hashCode().and(0x7fffffff) % fetchLocks.size]
    return lock.withLock {
      // Another request may have refreshed this key while we waited for the
      // lock. Re-read so we do not fetch it again.
      val current = if (isPrivateAttachmentUrl(data.url)) null else store.read(key)
      val parsed = data.url.toHttpUrl()
      val expiry = parsed.queryParameter("expires")?.toLongOrNull()
      val expired = expiry != null && expiry <= System.currentTimeMillis()
      // Reuses the stored entry only if it is strictly newer than the caller's copy, was checked
      // under 5 minutes ago and its URL has not expired; with no cached copy any stored entry
      // counts as newer.
      if (current != null && !expired && current.checked > (cached?.checked ?: 0L) && System.currentTimeMillis() - current.checked < 300_000) return current
      // The permit is taken inside the slot lock, so at most three downloads run across all slots.
      network.withPermit { fetchAsset(data, options, cached, key, epoch) }
    }
  }

  private suspend fun fetchAsset(data: InoriImage, options: Options, cached: CachedAsset?, key: String, epoch: Long): CachedAsset {
    coroutineContext.ensureActive()
    // Private attachments never touch the persistent store.
    val sensitive = isPrivateAttachmentUrl(data.url)
    val request = Request.Builder().url(data.url).headers(options.headers).apply {
      cached?.etag?.let { header("If-None-Match", it) }
    }.build()
    http.newCall(request).execute().use { response ->
      if (response.code == 304 && cached != null) {
        val fresh = cached.copy(checked = System.currentTimeMillis())
        store.write(key, fresh, epoch)
        return fresh
      }
      // Auth and not-found failures drop the cached copy.
      if (!response.isSuccessful) {
        // Only 401, 403 and 404 drop the stored copy; other failures leave it and still throw.
        if (!sensitive && (response.code in listOf(401, 403, 404))) {
          store.remove(key)
        }
        throw IllegalStateException("Image request failed (${response.code})")
      }
      val body = response.body ?: throw IllegalStateException("Empty image")
      // Content-Length may be missing, so the limit is also enforced during the copy.
      if (body.contentLength() > 32L * 1024 * 1024) {
        throw LargeImage()
      }
      val bytes = ByteArrayOutputStream().also { sink ->
        val buffer = ByteArray(16 * 1024)
        body.byteStream().use { input ->
          while (true) {
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) {
              break
            }
            // The limit is checked before each write, so the buffer never holds more than 33554432
            // bytes.
            if (sink.size().toLong() + read > 32L * 1024 * 1024) {
              throw LargeImage()
            }
            sink.write(buffer, 0, read)
          }
        }
      }.toByteArray()
      val fresh = CachedAsset(bytes, body.contentType()?.toString(), response.header("ETag"), System.currentTimeMillis())
      if (sensitive) {
        // Private attachments are returned to the caller but never stored.
      } else if (response.cacheControl.noStore) {
        store.remove(key)
      } else {
        store.write(key, fresh, epoch)
      }
      return fresh
    }
  }
}
