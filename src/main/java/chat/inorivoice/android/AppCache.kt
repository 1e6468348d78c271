/*
 * The app's disk cache: account-scoped images under cacheDir/images, and every other file in
 * cacheDir counted as other temporary files. Images are one file per key holding the MIME type,
 * ETag and check time before the bytes. Every write is checked against the epoch that clear
 * bumps, so a download that began before a clear cannot put its result back. When the cache
 * grows past capacityMb, the least recently used images go first.
 */
package chat.inorivoice.android

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AppCache private constructor(context: Context) {
    private val root: File = context.cacheDir
    private val imageDir = File(root, "images")
    private val prefs = context.getSharedPreferences("app-cache", Context.MODE_PRIVATE)
    @Volatile private var epoch = 0L

    /** Sums the files under one folder, leaving out the skipped subfolder. */
    class Area internal constructor(private val dir: File, private val skip: File? = null) {
        fun sizeBytes(): Long = dir.walkTopDown().onEnter { it != skip }.filter { it.isFile }.sumOf { it.length() }
    }

    val images = Area(imageDir)
    val content = Area(root, imageDir)
    val capacityMb: Int get() = prefs.getInt("capacityMb", DEFAULT_CAPACITY_MB)

    fun epoch(): Long = epoch

    /** Gives null for a missing or unreadable entry, and marks a found one as recently used. */
    fun read(key: String): CachedAsset? {
        val file = File(imageDir, key)
        return runCatching {
            DataInputStream(file.inputStream().buffered()).use { input ->
                val mime = input.readUTF().ifEmpty { null }
                val etag = input.readUTF().ifEmpty { null }
                val checked = input.readLong()
                CachedAsset(input.readBytes(), mime, etag, checked)
            }
        }.getOrNull()?.also { file.setLastModified(System.currentTimeMillis()) }
    }

    /** Skipped when clear ran after the caller read epoch. */
    @Synchronized fun write(key: String, asset: CachedAsset, epoch: Long) {
        if (epoch != this.epoch) return
        imageDir.mkdirs()
        val temporary = File(imageDir, "$key.tmp")
        DataOutputStream(temporary.outputStream().buffered()).use { output ->
            output.writeUTF(asset.mime.orEmpty())
            output.writeUTF(asset.etag.orEmpty())
            output.writeLong(asset.checked)
            output.write(asset.bytes)
        }
        if (!temporary.renameTo(File(imageDir, key))) temporary.delete()
        trim()
    }

    @Synchronized fun remove(key: String) {
        File(imageDir, key).delete()
    }

    /** Writes a file outside the image store, such as a bundle to share, through a temporary copy. */
    @Synchronized fun writeAuxiliary(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IOException("Could not write ${file.name}")
        }
        trim()
    }

    /** Stores the new capacity, trims to it and returns the bytes the cache then holds. */
    @Synchronized fun setCapacityMb(limit: Int): Long {
        prefs.edit().putInt("capacityMb", limit.coerceAtLeast(1)).commit()
        trim()
        return images.sizeBytes() + content.sizeBytes()
    }

    /**
     * Deletes every image and every other file in cacheDir and throws if any of them stays, for
     * example while a preview holds it.
     */
    @Synchronized fun clear(): CacheUsage {
        epoch += 1
        val left = root.listFiles().orEmpty().filterNot { it.deleteRecursively() }
        if (left.isNotEmpty()) throw IOException("Could not delete ${left.size} cache entries")
        return loadCacheUsage(this)
    }

    /** Removes the least recently used images until images and other files fit in capacityMb. */
    private fun trim() {
        val limit = capacityMb.toLong() * 1024L * 1024L
        var total = images.sizeBytes() + content.sizeBytes()
        if (total <= limit) return
        for (file in imageDir.listFiles().orEmpty().sortedBy { it.lastModified() }) {
            if (total <= limit) break
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    companion object {
        private const val DEFAULT_CAPACITY_MB = 256
        @Volatile private var instance: AppCache? = null

        fun get(context: Context): AppCache =
            instance ?: synchronized(this) { instance ?: AppCache(context.applicationContext).also { instance = it } }

        /**
         * A file-name-safe key for one account's copy of url. The accessToken and expires query
         * parameters are left out, so a renewed token still finds the same entry.
         */
        fun key(account: String, url: String): String {
            val stable = url.toHttpUrlOrNull()?.newBuilder()
                ?.removeAllQueryParameters("accessToken")
                ?.removeAllQueryParameters("expires")
                ?.build()?.toString() ?: url
            val digest = MessageDigest.getInstance("SHA-256").digest("$account\n$stable".toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
