/*
 * Coil fetcher for LinkArtwork that downloads at most four images at once and reaches only public
 * addresses. Hostnames are filtered in the custom DNS lookup, and literal IP hosts are checked on
 * each hop. Redirects are followed by hand, up to three, so every new location passes the same
 * checks. Bodies larger than 5 MiB are refused.
 */
package chat.inorivoice.android

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

internal class LinkArtworkFetcher : Fetcher.Factory<LinkArtwork> {
    /**
     * Caps concurrent downloads at four, and the finally block releases the slot on every exit
     * path.
     */
    private val slots = Semaphore(4)
    /**
     * Without a proxy, connections go straight to the filtered addresses, and with automatic
     * redirects turned off, the loop below sees every Location header.
     */
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .callTimeout(8, TimeUnit.SECONDS)
        // Only hand out resolved addresses that are public
        .dns(object : Dns {
            // When every resolved address is filtered out, the call fails with
            // UnknownHostException instead of connecting.
            override fun lookup(hostname: String) =
                Dns.SYSTEM.lookup(hostname).filter(::publicAddress)
                    .ifEmpty { throw UnknownHostException(hostname) }
        })
        .build()

    override fun create(
        data: LinkArtwork,
        options: Options,
        imageLoader: ImageLoader,
    ): Fetcher = object : Fetcher {
        override suspend fun fetch(): FetchResult {
            slots.acquire()
            try {
                return withContext(Dispatchers.IO) {
                    var current = data.url.toHttpUrl()
                    // Four passes cover the first request plus three redirects, and a fourth
                    // redirect runs out the loop and reaches the final throw.
                    repeat(MAX_REDIRECTS + 1) {
                        if (current.username.isNotEmpty() || current.password.isNotEmpty()) {
                            throw IOException("Invalid artwork address")
                        }
                        // Literal IP hosts bypass the DNS filter, so check them here
                        if (
                            ':' in current.host || current.host.all { it.isDigit() || it == '.' }
                        ) {
                            // A colon marks an IPv6 literal, and a host made only of digits and
                            // dots is treated as IPv4, so getByName parses it without a lookup.
                            if (!publicAddress(InetAddress.getByName(current.host))) {
                                throw IOException("Private artwork address")
                            }
                        }
                        client.newCall(Request.Builder().url(current).build()).execute().use { response ->
                            if (response.isRedirect) {
                                // A relative Location is resolved against the current URL, and a
                                // missing header or an unresolvable value fails the fetch.
                                current = response.header("Location")
                                    ?.let(current::resolve)
                                    ?: throw IOException("Invalid artwork redirect")
                                // Closes this response and moves on to the next pass with the new
                                // URL.
                                return@use
                            }
                            val body = response.body ?: throw IOException("Missing artwork")
                            val source = body.source()
                            // request(MAX_BYTES + 1) returns true only when more than 5,242,880
                            // bytes can be buffered, which catches bodies without a
                            // Content-Length, where contentLength() is -1.
                            if (
                                !response.isSuccessful
                                    || body.contentLength() > MAX_BYTES
                                    || source.request(MAX_BYTES + 1L)
                            ) {
                                throw IOException("Artwork unavailable")
                            }
                            return@withContext SourceResult(
                                ImageSource(
                                    Buffer().write(source.readByteArray()),
                                    options.context,
                                ),
                                body.contentType()?.toString(),
                                DataSource.NETWORK,
                            )
                        }
                    }
                    throw IOException("Too many artwork redirects")
                }
            } finally {
                slots.release()
            }
        }
    }

    companion object {
        private const val MAX_BYTES = 5 * 1024 * 1024L
        private const val MAX_REDIRECTS = 3

        // Allows global unicast IPv6 and non-reserved IPv4 addresses only
        fun publicAddress(address: InetAddress): Boolean {
            // Masks each signed byte to 0..255, so -64 becomes 192.
            val bytes = address.address.map { it.toInt() and 0xFF }
            if (bytes.size == 16) {
                // Keeps only addresses whose top three bits are 001, and rejects those beginning
                // 2002 and those beginning 2001 whose third byte is zero.
                return (bytes[0] and 0xE0) == 0x20 &&
                    !(bytes[0] == 0x20
                        && (bytes[1] == 0x02 ||
                            (bytes[1] == 0x01 && bytes[2] == 0x00)))
            }
            // Any address that is neither 16 nor 4 bytes is rejected.
            if (bytes.size != 4) return false
            return when {
                bytes[0] !in 1..223 -> false
                bytes[0] in setOf(10, 127) -> false
                bytes[0] == 100 && bytes[1] in 64..127 -> false
                bytes[0] == 169 && bytes[1] == 254 -> false
                bytes[0] == 172 && bytes[1] in 16..31 -> false
                bytes[0] == 192 && bytes[1] in setOf(0, 168) -> false
                bytes[0] == 198 && bytes[1] in 18..19 -> false
                else -> true
            }
        }
    }
}
