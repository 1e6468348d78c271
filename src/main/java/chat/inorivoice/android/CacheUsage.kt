/*
 * How much the app cache holds, in bytes: the total, the image store, the other temporary files,
 * and the capacity limit. loadCacheUsage measures them for an AppCache.
 */
package chat.inorivoice.android

class CacheUsage(val total: Long, val images: Long, val other: Long, val limit: Long)

fun loadCacheUsage(cache: AppCache): CacheUsage {
    val images = cache.images.sizeBytes()
    val other = cache.content.sizeBytes()
    return CacheUsage(images + other, images, other, cache.capacityMb.toLong() * 1024L * 1024L)
}
