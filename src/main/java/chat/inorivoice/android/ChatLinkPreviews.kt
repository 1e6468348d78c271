/*
 * Builds link preview cards for a chat message from its metadata entries and draws them in
 * Compose. chatLinkPreviews parses the message HTML, collects the web links that appear in anchors
 * or in plain text, and keeps only the metadata previews whose URL is among those links.
 * ChatLinkPreviews remembers that list per message and renders one clickable card per preview.
 * Each card tries its image candidates in order, moving to the next on a load error, and shifts
 * its text right only once an image has loaded.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

@Composable
fun ChatLinkPreviews(model: InoriModel, message: JSONObject, current: () -> Boolean) {
    // Parsing runs once per message instance instead of on every recomposition.
    val previews = remember(message) { chatLinkPreviews(message) }
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Keying on the account generation and the preview resets the card's image index and loaded
    // flag when either changes, so a card never inherits another preview's fallback position.
    for (preview in previews) key(model.accountGeneration, preview) {
    val urlText = preview.url.toString()
    val tonalColor = MaterialTheme.colorScheme.surfaceContainerHigh
    // Each load error advances this index, and once it passes the end of preview.images no image
    // area is drawn.
    var imageIndex by remember { mutableIntStateOf(0) }
    // This is remembered per index, so it returns to false while the next candidate loads.
    var imageLoaded by remember(imageIndex) { mutableStateOf(false) }
    val open = remember(model, current, urlText, uriHandler) {
        {
            // Clicks do nothing unless current() returns true. The app's own navigation handler
            // gets the first chance, then the system URI handler. That handler throws when nothing
            // can open the link, and the failure becomes a localized error.
            if (current() && !openNavigationLink(model, urlText)) {
                val opened = runCatching { uriHandler.openUri(urlText) }.isSuccess
                if (!opened) model.setError(
                    model.t("无法打开网页，请检查浏览器是否可用。", "Could not open the link. Check that a browser is available.")
                )
            }
        }
    }
    Surface(
        onClick = open,
        modifier = Modifier.padding(top = 5.dp).widthIn(max = 440.dp).fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = tonalColor
    ) {
        val imageUrl = preview.images.getOrNull(imageIndex)
        Box(contentAlignment = Alignment.TopStart) {
            if (imageUrl != null) {
                Box(Modifier.matchParentSize()) {
                    Box(Modifier.fillMaxHeight().width(84.dp)) {
                        // The request is rebuilt only when the candidate URL changes, the memory
                        // cache is keyed by the URL string, and decoding is capped at 256 pixels.
                        val request = remember(imageUrl) {
                            ImageRequest.Builder(context)
                                .data(LinkArtwork(imageUrl))
                                .memoryCacheKey(imageUrl)
                                .size(256).build()
                        }
                        AsyncImage(
                            model = request,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            onSuccess = { imageLoaded = true },
                            onError = { imageIndex += 1 }
                        )
                        // The gradient runs from nearly transparent to the card's own color across
                        // the 84 dp strip, so the image fades out where the text, inset 68 dp,
                        // overlaps its right edge.
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.horizontalGradient(
                                    listOf(
                                        tonalColor.copy(alpha = 0.05f),
                                        tonalColor.copy(alpha = 0.25f),
                                        tonalColor
                                    )
                                )
                            )
                        )
                    }
                }
            }
            // Text starts at 68 dp only after a successful load. While an image is loading, or
            // when there is none, it stays at 12 dp, so a failing image never leaves an empty gap.
            Column(
                modifier = Modifier.padding(
                    start = if (imageLoaded) 68.dp else 12.dp, top = 9.dp,
                    end = 12.dp, bottom = 9.dp
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            Text(
                preview.site, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                preview.title, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (preview.description.isNotBlank()) Text(
                preview.description, style = MaterialTheme.typography.bodySmall,
                maxLines = 3, overflow = TextOverflow.Ellipsis
            )
            // The host line is shown only when the site label differs from it: site "Example News"
            // with host example.com shows both, while a site that fell back to the host is shown
            // once.
            if (!preview.site.equals(preview.url.host, ignoreCase = true)) Text(
                preview.url.host, style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            }
        }
    }
    }
}

private val proseLink = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)

// Only http(s)-style URLs without embedded credentials count as links.
private fun String.webLink(): HttpUrl? =
    toHttpUrlOrNull()?.takeIf { it.username.isEmpty() && it.password.isEmpty() }

fun chatLinkPreviews(message: JSONObject): List<ChatLinkPreview> {
    // Poll messages never get link previews, and without metadata there is nothing to show.
    if (message.optJSONObject("poll") != null) return emptyList()
    val metadata = message.rows("metadata")
    if (metadata.isEmpty()) return emptyList()
    val content = message.s("content")
    // Content goes through MessageSpoilers.transform with a callback that always yields a single
    // space, so links are taken from the transformed HTML rather than the raw content.
    val body = Jsoup.parseBodyFragment(MessageSpoilers.transform(content) { _, _ -> " " }).body()
    // The set holds parsed HttpUrl values, so the same link found in an anchor and in prose is
    // stored once.
    val visible = body.select("a[href]").mapNotNull { it.attr("href").webLink() }.toMutableSet()
    proseLink.findAll(body.text()).forEach { match ->
        val text = match.value.trimEnd('.', ',', '!', '?')
        val link = if ("://" in text) text else "http://$text"
        link.webLink()?.let { visible += it }
        link.trimEnd('.', ',', ')', '!', '?').webLink()?.let { visible += it }
    }
    val visibleURLs = visible.toSet()
    return metadata.mapNotNull { item ->
        val kind = item.s("kind")
        val mediaType = item.s("mediaType")
        // Only entries whose kind is empty or open_graph, and whose media type is not audio, image
        // or video, become cards.
        if (kind !in setOf("", "open_graph") || mediaType in setOf("audio", "image", "video")) {
            null
        } else {
            // A preview is dropped when its URL is not one of the links found in the message body.
            val url = item.s("url").webLink()?.takeIf { it in visibleURLs } ?: return@mapNotNull null
            val site = item.s("siteName").trim()
            val page = item.s("title").trim()
            val detail = item.s("description").trim()
            val artworkValues = item.optJSONArray("images") ?: JSONArray()
            // Entries that are not strings or not web links are skipped and duplicates removed. At
            // most four candidates are kept, in their original order, as the card's fallback
            // sequence.
            val artwork = (0 until artworkValues.length()).asSequence().mapNotNull {
                (artworkValues.opt(it) as? String)?.webLink()?.toString()
            }.distinct().take(4).toList()
            // An entry with no site, title, description or image is dropped. Otherwise the site
            // falls back to the URL host, and the title falls back to the site, then the host.
            if (site.isEmpty() && page.isEmpty() && detail.isEmpty() && artwork.isEmpty()) null
            else ChatLinkPreview(
                url = url,
                site = site.ifEmpty { url.host.removePrefix("") },
                title = page.ifEmpty { site.ifEmpty { url.host.removePrefix("") } },
                description = detail,
                images = artwork
            )
        }
    }.distinctBy { it.url.newBuilder().fragment(null).build() }
}
