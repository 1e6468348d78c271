/*
 * Downloads an image or video over HTTPS, or reads one from a content URI, and writes it into the
 * shared Pictures or Movies collection under an "Inori" folder. It also provides the Compose
 * button and preview bar that drive that save. saveMediaToGallery runs on the IO dispatcher: it
 * makes an optional HTTP call, checks the status and MIME type, then streams the bytes into a
 * pending MediaStore item on API 29+ or into a public-directory file on older platforms. The
 * caller's stillCurrent predicate is polled throughout, so the save stops once its owner goes
 * away. SaveMediaButtonContent holds the busy, saved and failed state, asks for the legacy storage
 * permission below API 29, renews expired signed URLs and retries once after an access-type
 * rejection.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Redirects are not followed, so a 3xx reply counts as unsuccessful and is rejected below.
 * callTimeout caps the whole exchange, including the body read, at five minutes.
 */
private val galleryHttp = OkHttpClient.Builder().followRedirects(false).callTimeout(5, TimeUnit.MINUTES).build()
/**
 * True only for an https address with a non-empty accessToken and a positive expires value, in
 * milliseconds, that is not after now. For example, expires=1000 is always expired, while a
 * missing, non-numeric or zero expires counts as unexpired, so no renewal happens.
 */
private fun gallerySignatureExpired(address: String): Boolean {
    val uri = Uri.parse(address)
    if (uri.scheme != "https") return false
    if (uri.getQueryParameter("accessToken").isNullOrEmpty()) return false
    val expires = uri.getQueryParameter("expires")?.toLongOrNull() ?: return false
    return expires > 0 && expires <= System.currentTimeMillis()
}

/**
 * Overload with no size hint and a progress callback that discards updates. stillCurrent defaults
 * to always true.
 */
suspend fun saveMediaToGallery(
    context: Context,
    url: String,
    token: String?,
    video: Boolean,
    stillCurrent: () -> Boolean = { true },
): Uri = saveMediaToGallery(context, url, token, video, stillCurrent, onProgress = { _, _ -> })

/**
 * Returns the Uri of the saved item. It throws CancellationException when stillCurrent turns
 * false, GalleryDownloadRejected for a non-2xx status, and IllegalArgumentException or
 * IllegalStateException for other failures.
 */
suspend fun saveMediaToGallery(
    context: Context,
    url: String,
    token: String?,
    video: Boolean,
    stillCurrent: () -> Boolean,
    attachmentSize: Long? = null,
    onProgress: suspend (Long, Long?) -> Unit,
): Uri = withContext(Dispatchers.IO) {
    // Checked before any network work, so an already-expired owner never starts a request.
    if (!stillCurrent()) throw CancellationException("Media save owner expired")
    val uri = Uri.parse(url)
    // Only https produces an HTTP call. Any other scheme leaves call null, and only content URIs
    // are then accepted.
    val call = when (uri.scheme) {
        // Only the app's own API host receives the bearer token.
        "https" -> galleryHttp.newCall(Request.Builder().url(url).apply {
            // A null or blank token sends no Authorization header, even to the matching prefix.
            if (url.startsWith("$ORIGIN/") && !token.isNullOrBlank()) {
                header("Authorization", "Bearer $token")
            }
        }.build())
        else -> null
    }
    // Kept as a var outside the try so copyMedia can read its Content-Length and finally can close
    // it.
    var response: Response? = null
    // Cancels the request once the owner of the save goes away.
    val ownerWatch = call?.let { activeCall ->
        launch(Dispatchers.Default) {
            // Polls every 250 ms and stops either when stillCurrent turns false or when this job
            // is cancelled, because ensureActive throws. Cancelling the OkHttp call, in finally so
            // a cancelled job does it too, aborts a blocked execute or body read on the IO thread.
            try { while (stillCurrent()) { ensureActive(); delay(250) } } finally { activeCall.cancel() }
        }
    }
    val resolver = context.contentResolver
    // pendingUri and pendingFile are set only once a target exists, so the catch deletes exactly
    // what this save created.
    var pendingUri: Uri? = null
    var pendingFile: File? = null

    // Copies in 64 KiB chunks and reports progress through onProgress as (bytes so far, expected
    // total or null).
    suspend fun copyMedia(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(65536)
        var downloaded = 0L
        // OkHttp reports an unknown length as -1, which is filtered to null here. Content URIs
        // have no response, so this is null for them.
        val contentLength = response?.body?.contentLength()?.takeIf { it >= 0L }
        // The result, possibly null, serves as both the ceiling and the exact length required at
        // the end.
        val expectedSize = attachmentDownloadSize(attachmentSize, contentLength)
        var lastReportedAt = SystemClock.elapsedRealtime()
        // The initial report lets the UI show the total before the first chunk arrives.
        onProgress(0L, expectedSize)
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!stillCurrent()) throw CancellationException("Media save owner expired")
            val read = input.read(buffer)
            if (read < 0) break
            // Rechecked after the read because read can block for a long time.
            if (!stillCurrent()) throw CancellationException("Media save owner expired")
            downloaded += read
            // Checked before writing, so nothing past the limit reaches storage. With an expected
            // size of 1000 and two 600-byte reads, the count reaches 1200 and the copy fails
            // before the second write.
            if (expectedSize != null && downloaded > expectedSize) error("Media exceeded the expected size")
            output.write(buffer, 0, read)
            // elapsedRealtime is monotonic, so wall-clock changes do not disturb the throttle.
            val now = SystemClock.elapsedRealtime()
            // Progress is reported at most every 250 ms.
            if (now - lastReportedAt >= 250L) {
                onProgress(downloaded, expectedSize)
                lastReportedAt = now
            }
        }
        // A short stream fails. With no expected size, any length is accepted.
        if (expectedSize != null && downloaded != expectedSize) error("Incomplete media download")
        // The final count is always reported, even inside the 250 ms window.
        onProgress(downloaded, expectedSize)
    }

    try {
        ensureActive()
        // Blocks on the IO thread. Content URIs skip this and leave response null.
        response = call?.execute()
        ensureActive()
        if (!stillCurrent()) throw CancellationException("Media save owner expired")
        response?.let {
            // Carries the status code so the button can decide whether to retry.
            if (!it.isSuccessful) throw GalleryDownloadRejected(it.code)
            // Only complete files are saved, so partial-content replies are refused.
            if (it.code == 206 || it.header("Content-Range") != null) error("Partial media response")
        }
        if (response == null && uri.scheme != "content") throw IllegalArgumentException("Unsupported media source")
        // Drops parameters, so "image/jpeg; charset=x" becomes "image/jpeg". Content URIs use the
        // resolver's type, and a null type becomes empty, which fails the next check.
        val mime = (response?.body?.contentType()?.toString()?.substringBefore(';')
            ?: resolver.getType(uri)).orEmpty()
        // The top-level type must match the video flag. For example, video=true with image/png
        // throws IllegalArgumentException.
        require(mime.startsWith(if (video) "video/" else "image/")) { "Unsupported media type" }
        // Used when MimeTypeMap has no extension for the type.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: if (video) "mp4" else "jpg"
        // The eight random UUID characters keep two saves in the same millisecond from colliding.
        val name = "Inori_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$extension"
        val input = response?.body?.byteStream() ?: resolver.openInputStream(uri)

        // openInputStream may return null, for example for a provider without data.
        input ?: error("Cannot read media")
        input.use { source ->
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, (if (video) Environment.DIRECTORY_MOVIES else
                        Environment.DIRECTORY_PICTURES) + "/Inori")
                    // IS_PENDING=1 keeps the item hidden from other apps until it is cleared at
                    // publish time.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // pendingUri is recorded right after insert so any later failure removes the row.
                val inserted = resolver.insert(collection, values) ?: error("Cannot create gallery item")
                pendingUri = inserted
                val output = resolver.openOutputStream(inserted) ?: error("Cannot save media")
                output.use { target ->
                    copyMedia(source, target)
                }
                // These checks come before publishing, so a save cancelled after its last byte
                // stays pending and is deleted by the catch.
                ensureActive()
                if (!stillCurrent()) throw CancellationException("Media save owner expired")
                // Zero updated rows counts as failure.
                if (resolver.update(inserted, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) <= 0) {
                    error("Cannot publish gallery item")
                }
                // Returns the MediaStore content URI without reaching the legacy path.
                return@withContext inserted
            }
            // Writes straight into the public directory. This relies on WRITE_EXTERNAL_STORAGE,
            // which the button requests below API 29.
            val public = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            val directory = File(Environment.getExternalStoragePublicDirectory(public), "Inori")
            if (!directory.isDirectory && !directory.mkdirs()) error("Check failed.")
            val file = File(directory, name)
            // Recorded before the stream opens, so a file created by a failed copy is deleted.
            pendingFile = file
            file.outputStream().use { target ->
                copyMedia(source, target)
            }
            ensureActive()
            if (!stillCurrent()) throw CancellationException("Media save owner expired")
            // The scan is not awaited and has no callback. The file URI is returned straight away.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
            return@withContext Uri.fromFile(file)
        }
    } catch (error: Exception) {
        // Remove the partly written item before rethrowing.
        pendingUri?.let { runCatching { context.contentResolver.delete(it, null, null) } }
        // runCatching keeps a failed cleanup from hiding the original error. CancellationException
        // is also an Exception, so owner-expired saves are cleaned up too.
        pendingFile?.let { runCatching { it.delete() } }
        // If this coroutine was cancelled, a CancellationException is thrown here instead of the
        // I/O error caused by aborting the call.
        ensureActive()
        throw error
    } finally {
        // withContext waits for its children, so the watcher must be cancelled on every exit or
        // the function would not return until the owner expired.
        ownerWatch?.cancel()
        call?.cancel()
        response?.close()
    }
}

/**
 * The key string combines the video flag with the attachment triple, or with the URL when there is
 * no triple. Keying on the returned surface resets all remembered state inside when the surface
 * changes.
 */
@Composable
fun SaveMediaButton(
    m: InoriModel,
    url: String,
    video: Boolean,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.filledTonalButtonColors(),
    attachment: Triple<Int, Int, Int>? = null,
    attachmentSize: Long? = null,
) {
    val surface = rememberMessageCollectionSurface(m, "gallery:$video:${attachment ?: url}")
    key(surface) {
        SaveMediaButtonContent(m, url, video, modifier, colors, surface, attachment, attachmentSize)
    }
}

@Composable
private fun SaveMediaButtonContent(
    m: InoriModel,
    url: String,
    video: Boolean,
    modifier: Modifier,
    colors: ButtonColors,
    surface: MessageCollectionSurface,
    attachment: Triple<Int, Int, Int>?,
    attachmentSize: Long?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy covers both the permission prompt and the download. An empty failed string means no
    // error to show.
    var busy by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf("") }
    var awaitingPermission by remember { mutableStateOf(false) }
    var saveJob by remember { mutableStateOf<Job?>(null) }
    var downloadedBytes by remember { mutableLongStateOf(0L) }
    var totalBytes by remember { mutableStateOf<Long?>(null) }
    // Without an explicit attachment, look up the signed file with this URL in the loaded messages.
    val source = remember(surface) {
        attachment ?: m.messages.firstNotNullOfOrNull { message ->
            rows(message, "files").firstNotNullOfOrNull { row ->
                val file = row.optJSONObject("file") ?: row
                // Only rows with a non-blank _accessToken and a matching fileUrl count. The
                // triple's order (message id, channelId, file id) is the one destructured when the
                // size is looked up. It is computed once per surface.
                if (s(file, "_accessToken").isNotBlank() && fileUrl(file) == url) {
                    Triple(id(message), id(message, "channelId"), id(file))
                } else null
            }
        }
    }
    // rememberUpdatedState lets current() read the newest watch value from inside a running save.
    val watch = rememberUpdatedState(rememberAttachmentWatch(m, surface, source))
    var accessDenied by remember(surface) { mutableStateOf(false) }
    // Lets the retry pick up a URL the caller supplied after the save began.
    val latestUrl = rememberUpdatedState(url)

    // Passed to the save as stillCurrent, so the surface ending, the attachment being removed or
    // unavailable, or a denied access each cancels the download.
    fun current(): Boolean = surface.current() && watch.value?.removed != true &&
        (source == null || !m.attachmentSourceUnavailable(source)) && !accessDenied

    val available = current()
    val unavailable = !available
    // Runs when availability flips, cancelling an in-flight save and with it the partial item.
    LaunchedEffect(unavailable) {
        if (unavailable) saveJob?.cancel()
    }
    // Caches the last renewed URL, paired with the original URL it replaced.
    var snapshotUrl by remember(surface) { mutableStateOf<Pair<String, String>?>(null) }

    suspend fun renew(key: String, target: Triple<Int, Int, Int>): String {
        // current is passed through as well, so renewal can follow the same owner check.
        val renewed = renewAttachmentUrl(m, target, ::current)
        snapshotUrl = key to renewed
        return renewed
    }

    suspend fun progress(bytes: Long, total: Long?) {
        // Hops to the main thread and drops updates once the surface is no longer current.
        withContext(Dispatchers.Main.immediate) { if (surface.current()) { downloadedBytes = bytes; totalBytes = total } }
    }

    fun save() {
        // Blocks re-entry while a save is running or after success.
        if (!current() || busy || saved) return
        busy = true; failed = ""; downloadedBytes = 0L; totalBytes = null
        val token = m.rpc.token
        val sourceUrl = latestUrl.value
        // An explicit size wins. Otherwise it uses the matching message in messages or the thread,
        // then that file's "size". A missing field yields -1, which is passed on as is, and no
        // match yields null.
        val expectedSize = attachmentSize ?: source?.let { (messageId, channelId, fileId) ->
            (m.messages.asSequence() + listOfNotNull(m.thread).asSequence()).firstOrNull { item ->
                id(item) == messageId && id(item, "channelId") == channelId
            }?.let { rows(it, "files") }?.map { it.optJSONObject("file") ?: it }
                ?.firstOrNull { id(it) == fileId }?.optLong("size", -1L)
        }
        saveJob = scope.launch {
            try {
                // The cached renewal is reused only while the caller still passes the same
                // original URL.
                var resolved = snapshotUrl?.takeIf { it.first == sourceUrl }?.second ?: sourceUrl
                // Expired signatures are renewed before the first attempt, but only when a source
                // exists.
                if (source != null && gallerySignatureExpired(resolved)) resolved = renew(sourceUrl, source)
                try {
                    saveMediaToGallery(context, resolved, token, video, ::current, expectedSize, ::progress)
                } catch (error: GalleryDownloadRejected) {
                    // Other statuses, missing sources or a gone owner go to the outer catch
                    // unchanged.
                    if (error.status !in setOf(401, 403, 404, 410) || source == null || !current()) throw error
                    snapshotUrl = null
                    // Retry once with a newer supplied URL, or a renewed one.
                    var recovered = latestUrl.value
                    // Renews when the supplied URL is unchanged, equals the one that just failed,
                    // or is itself expired. A new unexpired URL from the caller is used as is.
                    // There is only one retry.
                    if (recovered == sourceUrl || recovered == resolved || gallerySignatureExpired(recovered)) {
                        recovered = renew(recovered, source)
                    }
                    saveMediaToGallery(context, recovered, token, video, ::current, expectedSize, ::progress)
                }
                // saved is set only while still current, so a late completion after removal does
                // not show success.
                if (current()) saved = true
            } catch (cause: CancellationException) { throw cause }
            catch (cause: Exception) {
                if (surface.current()) {
                    // An access denial marks the button unavailable through current() rather than
                    // showing the retry message.
                    if (isAttachmentAccessDenied(cause)) accessDenied = true else failed = m.t(
                        "保存失败，请检查网络、附件访问权限、相册权限和存储空间后重试。",
                        "Could not save. Check your connection, attachment access, photo permissions and storage, then retry.",
                    )
                }
            } finally { if (surface.current()) busy = false }
        }
    }

    // Ignores results this button did not ask for, or results arriving after the surface ended.
    // busy is cleared first because save() refuses to run while busy.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val wasAwaitingPermission = awaitingPermission
        awaitingPermission = false
        if (!wasAwaitingPermission || !surface.current()) return@rememberLauncherForActivityResult
        busy = false
        if (granted && current()) save()
        else if (current()) failed = m.t(
            "需要存储权限才能保存到相册。",
            "Storage permission is required to save to the gallery.",
        )
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    FilledTonalButton(
        onClick = {
            if (!current() || busy || saved) return@FilledTonalButton
            // API 29+ writes through MediaStore; only older platforms need
            // the legacy external-storage permission.
            if (Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // busy disables the button while the prompt is open. awaitingPermission hides the
                // progress UI meanwhile.
                busy = true
                failed = ""
                awaitingPermission = true
                // Recover if the permission prompt cannot be launched.
                try {
                    permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } catch (error: RuntimeException) {
                    busy = false
                    awaitingPermission = false
                    failed = m.t(
                        "无法打开存储权限提示，请重试。",
                        "Could not open the storage permission prompt. Try again.",
                    )
                }
            } else save()
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = available && !busy && !saved,
        colors = colors,
    ) {
        Icon(InoriIcons.download, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // Label precedence is saving, then saved, then retry, then default.
        Text(if (busy) m.t("正在保存…", "Saving…") else if (saved) m.t("已保存到相册", "Saved to gallery") else if (failed.isNotEmpty()) m.t("重试保存", "Retry saving") else m.t("保存到相册", "Save to gallery"))
    }
    // Shown only during an actual download, not while waiting for permission.
    if (busy && !awaitingPermission) {
        val size = totalBytes
        // A determinate bar is used only for a known positive total, with the fraction clamped to
        // 0..1.
        if (size != null && size > 0) {
            LinearProgressIndicator(
                progress = { (downloadedBytes.toDouble() / size).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        } else BusyBar(Modifier.fillMaxWidth())
        val done = Formatter.formatShortFileSize(context, downloadedBytes)
        Text(
            size?.let { "$done / ${Formatter.formatShortFileSize(context, it)}" }
                ?: m.t("已下载 $done", "Downloaded $done"),
            style = MaterialTheme.typography.bodySmall,
        )
        // Cancelling runs the cancellation path in saveMediaToGallery, which deletes the partial
        // item.
        TextButton(
            onClick = { saveJob?.cancel() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(m.t("取消保存", "Cancel saving")) }
    }
    // Hidden after success, so a saved item later removed still shows the saved label only.
    if (!available && !saved) {
        Text(m.t("附件已不可用。", "This attachment is no longer available."), style = MaterialTheme.typography.bodySmall)
    } else if (failed.isNotEmpty()) Text(failed, Modifier.testTag("media-save-error"), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Lays out a close action and a SaveMediaButton on one rounded row, with an optional unavailable
 * notice below. In light themes it switches to the inverse surface colours so the bar contrasts
 * with the preview. A pure white surface has a luminance of 1.0, above the 0.5 threshold, so it
 * gets inverseSurface.
 */
@Composable
fun MediaPreviewActions(
    m: InoriModel, url: String, video: Boolean, close: () -> Unit, modifier: Modifier = Modifier,
    attachment: Triple<Int, Int, Int>? = null, available: Boolean = true, attachmentSize: Long? = null,
) {
    // Light themes get the inverse surface colors.
    val scheme = MaterialTheme.colorScheme
    val inverted = scheme.surface.luminance() > 0.5f
    val background = if (inverted) scheme.inverseSurface else scheme.surfaceContainerHigh
    val foreground = if (inverted) scheme.inverseOnSurface else scheme.onSurface
    Surface(
        modifier.fillMaxWidth().testTag("media-preview-actions"),
        shape = MaterialTheme.shapes.extraLarge,
        color = background,
        contentColor = foreground,
    ) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        TextButton(
            onClick = close,
            colors = ButtonDefaults.textButtonColors(contentColor = foreground),
        ) { Text(m.t("关闭", "Close")) }
    // weight(1f, false) lets the button share the row's width without being forced to fill it.
    SaveMediaButton(
        m = m,
        url = url,
        video = video,
        modifier = Modifier.weight(1f, false).padding(start = 8.dp),
        colors = ButtonDefaults.filledTonalButtonColors(),
        attachment = attachment,
        attachmentSize = attachmentSize,
    ) }
    // Uses the caller's flag, independent of the button's own availability check.
    if (!available) {
        Text(
            m.t("附件已不可用。", "This attachment is no longer available."),
            color = foreground,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
    }
    }
}
