/*
 * Shows message images in two forms: an inline image with Open and save-to-device actions, and a
 * full-screen black dialog with pinch zoom, pan, long-press save and a retry banner. Both tie
 * their state to a message collection surface and an attachment watch. Before acting, each checks
 * that the surface is still current and that the attachment source is neither removed nor
 * unavailable. The viewer reloads by raising an attempt counter that it passes to TgNetworkImage.
 * When an attachment is known, the first failed load renews the URL once automatically, and later
 * failures wait for a tap on the banner.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overload without an access token; it forwards null for the token and keeps the defaults for
 * index, attachment, renew and download permission.
 */
@Composable
fun MessageImage(m: InoriModel, url: String?, onClick: () -> Unit = {}, open: () -> Unit) {
    MessageImage(m, url, null, onClick, open = open)
}

@Composable
fun MessageImage(
    m: InoriModel,
    url: String?,
    accessToken: String?,
    onClick: () -> Unit = {},
    index: Int = 0,
    attachment: Triple<Int, Int, Int>? = null,
    renew: (suspend () -> Unit)? = null,
    downloadAllowed: Boolean = true,
    open: () -> Unit
) {
    val context = LocalContext.current
    // 集合面按附件、令牌或地址区分同一位置的图片。
    val imageKey = "message-image" to (attachment ?: accessToken ?: url)
    val collection = rememberMessageCollectionSurface(m, imageKey)
    val sourceWatch = rememberAttachmentWatch(m, collection, attachment)
    // These updated-state holders let long-lived lambdas, such as the gesture handlers and the
    // save callback, read the newest arguments instead of the ones captured at first composition.
    val currentSourceWatch = rememberUpdatedState(sourceWatch)
    val currentUrl = rememberUpdatedState(url)
    val currentIndex = rememberUpdatedState(index)
    val currentOpen = rememberUpdatedState(open)
    val currentOnClick = rememberUpdatedState(onClick)
    val currentRenew = rememberUpdatedState(renew)
    // 附件被移除或来源不可用时，图片不再可用。
    fun available() = collection.current() &&
        (attachment == null || (currentSourceWatch.value?.removed != true && !m.attachmentSourceUnavailable(attachment)))

    // Compares the newest url and index with the values this composition captured, so a callback
    // left over from an earlier url or index sees false.
    fun current() = available() && currentUrl.value == url && currentIndex.value == index

    // Zoom survives configuration changes and resets to 1 when the account generation or the
    // token-or-url key changes.
    var scale by rememberSaveable(m.accountGeneration, accessToken ?: url) { mutableFloatStateOf(1f) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { if (current()) currentOpen.value() }) { Text(m.t("打开", "Open")) }
                Spacer(Modifier.weight(1f))
                // The checks are passed as function references so the button evaluates them again
                // at click time rather than once at composition.
                SaveToDeviceButton(
                    allowed = downloadAllowed,
                    available = ::available,
                    current = ::current
                ) {
                    // After saving, the renew hook runs only if the image is still available, and
                    // it calls the newest renew lambda through currentRenew.
                    val after = renew?.let {
                        suspend {
                            if (available()) currentRenew.value?.invoke()
                        }
                    }
                    // Nothing is saved when url is null or the surface is no longer current; the
                    // MIME type is always image/jpeg.
                    if (url != null && collection.current()) saveAttachmentWithoutDialog(
                        m, url, "image/jpeg", context.cacheDir, after, attachment
                    )
                }
            }
            Box(
                Modifier.fillMaxWidth().clipToBounds().pointerInput(m.accountGeneration, accessToken ?: url) {
                    detectTapGestures(
                        onTap = { currentOnClick.value() },
                        onDoubleTap = { scale = if (scale > 1f) 1f else 2f }
                    )
                }
            ) {
                // With a null url the box stays empty while the header row still shows.
                if (url != null) TgNetworkImage(
                    url = url,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().graphicsLayer {
                        // Scaling in the graphics layer leaves the layout size unchanged, and
                        // clipToBounds on the parent keeps the enlarged image inside the box.
                        scaleX = scale; scaleY = scale
                    }
                )
            }
        }
    }
}

/**
 * Overload without an attachment; the attachment is then looked up from the loaded messages by
 * url.
 */
@Composable
fun ImageViewer(m: InoriModel, url: String, close: () -> Unit) {
    ImageViewer(m, url, null, close = close)
}

@Composable
fun ImageViewer(
    m: InoriModel,
    url: String,
    attachment: Triple<Int, Int, Int>?,
    attachmentSize: Long? = null,
    close: () -> Unit
) {
    val context = LocalContext.current
    // The "image-preview" prefix keeps this surface apart from the inline "message-image" one for
    // the same source.
    val imageKey = "image-preview" to (attachment ?: url)
    val collection = rememberMessageCollectionSurface(m, imageKey)
    val scope = rememberCoroutineScope()
    // 未给附件时，从已加载的消息里按地址找出带访问令牌的文件。
    val resolvedAttachment = remember(collection) {
        // Stops at the first match. The file object is either nested under "file" or is the row
        // itself, and the result is (message id, channel id, file id). With no match the viewer
        // treats the url as a plain image.
        attachment ?: m.messages.firstNotNullOfOrNull { message ->
            message.rows("files").firstNotNullOfOrNull { raw ->
                val file = raw.optJSONObject("file") ?: raw
                if (file.s("_accessToken").isNotBlank() && fileUrl(file) == url) {
                    Triple(message.id(), message.id("channelId"), file.id())
                } else null
            }
        }
    }
    val sourceWatch = rememberAttachmentWatch(m, collection, resolvedAttachment)
    val currentSourceWatch = rememberUpdatedState(sourceWatch)
    val currentUrl = rememberUpdatedState(url)
    fun sourceUnavailable() = resolvedAttachment != null &&
        (currentSourceWatch.value?.removed == true || m.attachmentSourceUnavailable(resolvedAttachment))
    fun closeUnavailable() {
        // Closing goes through dismiss so the surface is released, and the error text is set
        // inside that callback.
        collection.dismiss {
            close()
            m.error = m.t("附件已不可用。", "This attachment is no longer available.")
        }
    }
    // Recomputed on every recomposition; keying the effect on the value closes the dialog once,
    // when it turns true.
    val unavailable = sourceUnavailable()
    LaunchedEffect(collection, unavailable) {
        if (unavailable) closeUnavailable()
    }
    // All viewer state is keyed to the collection, so a new surface starts with fresh state.
    var displayedUrl by remember(collection) { mutableStateOf(url) }
    var renewing by remember(collection) { mutableStateOf(false) }
    // 打开后最多自动续签一次。
    var autoRenewed by remember(collection) { mutableStateOf(false) }
    var attempt by remember(collection) { mutableIntStateOf(0) }
    var loading by remember(collection) { mutableStateOf(true) }
    var failed by remember(collection) { mutableStateOf(false) }
    var scale by remember(collection) { mutableFloatStateOf(1f) }
    var pan by remember(collection) { mutableStateOf(Offset.Zero) }
    // On the first run displayedUrl equals url and renewing is false, so nothing changes. A new
    // url, or a renewal still in flight, switches to that url, clears renewing and raises attempt
    // to force a reload.
    LaunchedEffect(collection, url) {
        if (displayedUrl != url || renewing) {
            displayedUrl = url
            renewing = false
            loading = true
            failed = false
            attempt += 1
        }
    }
    // 有附件时先续签地址再重载；没有附件只递增重试计数。
    fun retry() {
        // Ignores retries from a stale surface or url, and retries made while a renewal is already
        // running.
        if (!collection.current() || currentUrl.value != url || renewing) return
        if (sourceUnavailable()) {
            closeUnavailable()
            return
        }
        if (resolvedAttachment == null) {
            attempt += 1
            failed = false
            loading = true
            return
        }
        renewing = true
        failed = false
        loading = true
        // Any later attempt increment, for example from the url effect, makes the local current()
        // false and discards this result.
        val requestedAttempt = attempt
        // 地址或重试计数变化后，旧的续签结果不再写回。
        fun current() = collection.current() && currentUrl.value == url && attempt == requestedAttempt
        scope.launch {
            try {
                // The predicate lets the renewal see whether the surface is still current and the
                // source still available.
                val renewedUrl = renewAttachmentUrl(m, resolvedAttachment) { current() && !sourceUnavailable() }
                if (!current()) return@launch
                if (sourceUnavailable()) {
                    closeUnavailable()
                    return@launch
                }
                displayedUrl = renewedUrl
                renewing = false
                // Raising attempt reloads the renewed URL. It also makes current() false, so the
                // finally block leaves loading alone until the image reports its state.
                attempt += 1
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of showing a
                // failure.
                throw e
            } catch (e: Exception) {
                if (current()) {
                    // If access is denied or the source has gone, the viewer closes instead of
                    // offering a retry.
                    if (!sourceUnavailable() && !isAttachmentAccessDenied(e)) {
                        failed = true
                        loading = false
                    } else {
                        closeUnavailable()
                    }
                }
            } finally {
                // This covers paths that ended still current with loading set, such as closing on
                // an unavailable source, and turns them into a failure.
                if (current()) {
                    renewing = false
                    if (loading) {
                        loading = false
                        failed = true
                    }
                }
            }
        }
    }
    val transformState = rememberTransformableState { zoom, offset, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        pan = if (scale == 1f) Offset.Zero else pan + offset
    }
    // This return comes after every hook has been called, so the hook order stays stable; the
    // effect above handles the closing.
    if (unavailable) return
    FixedWindowDialog(
        { collection.dismiss(close) },
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            TgNetworkImage(
                url = displayedUrl,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                attempt = attempt,
                modifier = Modifier
                    .size(maxWidth, maxHeight)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = pan.x
                        translationY = pan.y
                    }
                    .transformable(state = transformState)
                    .pointerInput(collection, displayedUrl) {
                        detectTapGestures(
                            onTap = { collection.dismiss(close) },
                            onDoubleTap = {
                                scale = if (scale > 1f) 1f else 2.5f; pan = Offset.Zero
                            },
                            onLongPress = {
                                val savedUrl = displayedUrl
                                scope.launch {
                                    saveAttachmentWithoutDialog(m, savedUrl, "image/jpeg", context.cacheDir, null, resolvedAttachment)
                                }
                            }
                        )
                    },
                onState = { pending, error ->
                    if (error) {
                        // Errors reported during a renewal are ignored. The first error calls
                        // retry once, which renews the URL or only raises attempt when there is no
                        // attachment, and a second error shows the banner.
                        if (!renewing) {
                            if (autoRenewed) {
                                failed = true
                                loading = false
                            } else {
                                autoRenewed = true
                                retry()
                            }
                        }
                    } else loading = pending
                }
            )
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            // A tap on the banner calls retry, which still applies its guards, so the tap may do
            // nothing.
            if (failed) Row(
                modifier = Modifier.align(Alignment.Center).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f)).clickable { retry() }.padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(m.t("图片加载失败，轻点重试。", "Image failed to load. Tap to retry."), color = Color.White)
            }
            // The size label appears only when the caller supplies a size.
            attachmentSize?.let {
                Text(
                    formatFileSize(it),
                    Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    color = Color.White
                )
            }
            // Uses the same dismissal path as tapping the image.
            TextButton(
                onClick = { collection.dismiss(close) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(horizontal = 8.dp, vertical = 10.dp)
            ) { Text(m.t("关闭", "Close"), color = Color.White) }
        }
    }
}

/**
 * A network image loaded through the app's image requests (the account's cache and headers for
 * the server's files); a new [attempt] loads it again. [onState] hears (pending, error).
 */
@Composable
fun TgNetworkImage(
    url: String,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
    attempt: Int = 0,
    onState: (pending: Boolean, error: Boolean) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val m = (context.applicationContext as InoriApp).model
    androidx.compose.runtime.key(url, attempt) {
        AsyncImage(
            if (m != null) imageRequest(context, m, url) else url, contentDescription, modifier, contentScale = contentScale,
            onLoading = { onState(true, false) }, onSuccess = { onState(false, false) }, onError = { onState(false, true) },
        )
    }
}

/** A button that runs [save] once at a time while the image is [available] and the tap still [current]. */
@Composable
internal fun SaveToDeviceButton(allowed: Boolean, available: () -> Boolean, current: () -> Boolean, save: suspend () -> Unit) {
    val m = (LocalContext.current.applicationContext as InoriApp).model ?: return
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    TextButton(enabled = allowed && available() && !saving, onClick = {
        if (!current() || saving) return@TextButton
        saving = true
        scope.launch { try { save() } finally { saving = false } }
    }) { Text(if (saving) m.t("正在保存…", "Saving…") else m.t("保存到相册", "Save to gallery")) }
}

/**
 * Saves the image or video at [url] to the gallery without asking where; a toast tells of success,
 * the error line of a failure. A refused address (an expired one) of the attachment [origin] is
 * renewed and tried once more, as SaveMediaButton does. [after] runs once it is saved.
 */
suspend fun saveAttachmentWithoutDialog(m: InoriModel, url: String, mime: String, cacheDir: File, after: (suspend () -> Unit)?, origin: Triple<Int, Int, Int>? = null) {
    try {
        try {
            saveMediaToGallery(m.application, url, m.rpc.token, mime.startsWith("video/"))
        } catch (e: GalleryDownloadRejected) {
            if (origin == null) throw e
            saveMediaToGallery(m.application, renewAttachmentUrl(m, origin) { true }, m.rpc.token, mime.startsWith("video/"))
        }
        withContext(Dispatchers.Main) { android.widget.Toast.makeText(m.application, m.t("已保存到相册", "Saved to gallery"), android.widget.Toast.LENGTH_SHORT).show() }
        after?.invoke()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        m.setError(m.t("保存失败，请检查网络和存储空间后重试。", "Could not save. Check your connection and storage, then retry."))
    }
}

/** A byte count for people: 512 B, 1.5 KB, 2.0 MB. */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return String.format(java.util.Locale.ROOT, "%.1f %s", value, units[unit])
}
