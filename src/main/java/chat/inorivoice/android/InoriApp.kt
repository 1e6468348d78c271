/*
 * Sets up the application process: at start it initializes diagnostic logging and clears leftover
 * audio and recording files from the cache directory, and it gives Coil an image loader with
 * custom fetchers, animated-image decoding and a memory-only cache.
 */
package chat.inorivoice.android

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.memory.MemoryCache

class InoriApp : Application(), ImageLoaderFactory {
    /** The app's model, created by MainActivity and kept across activity restarts. */
    var model: InoriModel? = null

    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.initialize(this)
        // Only files with these prefixes are deleted; listFiles returns null if the directory
        // can't be read, which skips the cleanup.
        cacheDir.listFiles()
            ?.filter { it.isFile && (it.name.startsWith("inori-audio-") || it.name.startsWith("inori-recording-")) }
            ?.forEach { it.delete() }
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            add(CachedImageFactory(this@InoriApp), InoriImage::class.java)
            add(LinkArtworkFetcher(), LinkArtwork::class.java)
            // ImageDecoder exists from Android P (API 28), so older devices use GifDecoder for
            // animated images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .diskCache(null)
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizeBytes(32 * 1024 * 1024)
                .build()
        }
        .build()
}
