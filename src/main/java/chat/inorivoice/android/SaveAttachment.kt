/*
 * Renders a save button for one message attachment: the user picks a destination through the
 * system document creator, the attachment is downloaded over HTTPS into a cache file, and that
 * file is then copied into the chosen document. All remembered state is keyed to a collection
 * surface, and every step re-checks one currency test that combines the surface, an attachment
 * watch, the model's source-availability flag and a server-rejection flag. When that test fails,
 * the transfer is cancelled and the retry target is dropped. Helper functions resolve the download
 * URL, renewing it for token-protected files, and reconcile the declared size with the response
 * size. The copy reports whether the destination was touched, so a retry is offered only while the
 * chosen document is still untouched.
 */
package chat.inorivoice.android

import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for attachment downloads; redirects are not followed. */
private val attachmentHttp = OkHttpClient.Builder()
    .followRedirects(false)
    .callTimeout(10, TimeUnit.MINUTES)
    .build()

@Composable
fun SaveAttachmentButton(m: InoriModel, message: JSONObject, file: JSONObject) {
    val surface = rememberMessageCollectionSurface(
        m,
        "save-file:${message.id()}:${file.id()}:${file.s("name")}",
    )
    // The surface key includes the message id, file id and name, so a different attachment gets a
    // different surface, and key(surface) discards every remembered value below that belonged to
    // the old one.
    key(surface) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Set while the system save picker is open.
        var picking by remember { mutableStateOf(false) }
        // busy stays true from the launch in saveTo until its finally block; together with picking
        // it keeps a second pick or transfer from starting.
        var busy by remember { mutableStateOf(false) }
        var result by remember { mutableStateOf("") }
        // Holds a destination that was chosen but never written, so it can be reused without
        // reopening the picker.
        var retryTarget by remember { mutableStateOf<Uri?>(null) }
        var transferredBytes by remember { mutableLongStateOf(0L) }
        // Stays null while the size is unknown, which makes the busy row show BusyBar instead of a
        // determinate bar.
        var totalBytes by remember { mutableStateOf<Long?>(null) }
        var transfer by remember { mutableStateOf<Job?>(null) }
        // The transfer coroutine outlives the composition that started it, so it reads the newest
        // file object through this holder.
        val latestFile = rememberUpdatedState(file)
        val activeAttachment = Triple(message.id(), message.id("channelId"), file.id())
        val attachmentWatch by rememberUpdatedState(rememberAttachmentWatch(m, surface, activeAttachment))
        // Set when the server denies access to this attachment.
        var accessRejected by remember { mutableStateOf(false) }

        // Evaluated on each call rather than cached, so the transfer's repeated checks see later
        // changes to the watch, the model flag and accessRejected.
        fun attachmentCurrent(): Boolean =
            surface.current() && attachmentWatch?.removed != true &&
                !m.attachmentSourceUnavailable(activeAttachment) && !accessRejected

        val unavailable = !attachmentCurrent()

        // Drop the retry target and stop any transfer once the attachment is unavailable.
        LaunchedEffect(unavailable) {
            if (unavailable) {
                retryTarget = null
                transfer?.cancel()
            }
        }

        // Parameters are stripped and the value must look like type/subtype, so "text/plain;
        // charset=utf-8" becomes "text/plain". The generic octet-stream type is ignored in favour
        // of the extension: "photo.JPG" looks up "jpg". A name with no dot looks up "" and ends at
        // application/octet-stream.
        val mime = remember(surface) {
            val savedMime = file.s("mimeType")
                .substringBefore(';')
                .trim()
                .takeIf { it.matches(Regex("[A-Za-z0-9!#\$&^_.+-]+/[A-Za-z0-9!#\$&^_.+-]+")) && it != "application/octet-stream" }
            savedMime ?: android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.s("originalName", file.s("name")).substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
        }

        fun saveTo(target: Uri) {
            // The same guards as the buttons are repeated here because a picker result or a retry
            // tap can arrive after the state has changed.
            if (!attachmentCurrent() || busy || picking) return
            retryTarget = null
            busy = true
            result = ""
            transferredBytes = 0L
            totalBytes = null
            transfer = scope.launch {
                // Written by copyAttachment through destinationChanged; the handlers below read it
                // to decide between offering a retry and warning about the chosen document.
                var destination = DestinationWrite.NOT_ATTEMPTED
                val destinationChanged: (DestinationWrite) -> Unit = { destination = it }
                try {
                    val attachmentFile = latestFile.value
                    val address = currentAttachmentUrl(m, message, attachmentFile, ::attachmentCurrent)
                    val token = m.rpc.token
                    // Progress is dropped once the attachment stops being current, so a stale
                    // transfer never updates the bar.
                    val report: suspend (Long, Long?) -> Unit = { bytes, total ->
                        if (attachmentCurrent()) {
                            transferredBytes = bytes
                            totalBytes = total
                        }
                    }
                    try {
                        copyAttachment(
                            context,
                            address,
                            token,
                            target,
                            attachmentFile.optLong("size", -1L),
                            ::attachmentCurrent,
                            report,
                            destinationChanged,
                        )
                    } catch (rejected: AttachmentRejected) {
                        // A rejected token-protected attachment gets one renewed URL.
                        if (rejected.status !in setOf(401, 403, 404, 410)) throw rejected
                        // Files without an access token have no renewable URL, so their rejection
                        // is rethrown. The second copy is not wrapped, so a second rejection goes
                        // straight to the outer handlers.
                        if (attachmentFile.s("_accessToken").isBlank() || !attachmentCurrent()) throw rejected
                        val renewed = currentAttachmentUrl(m, message, attachmentFile, ::attachmentCurrent)
                        copyAttachment(
                            context,
                            renewed,
                            token,
                            target,
                            attachmentFile.optLong("size", -1L),
                            ::attachmentCurrent,
                            report,
                            destinationChanged,
                        )
                    }
                    // A successful copy still reports nothing if the attachment became unavailable
                    // meanwhile, because the unavailable notice takes over the message line.
                    if (attachmentCurrent()) {
                        result = m.t("已保存到所选位置。", "Saved to the selected location.")
                    }
                } catch (c: CancellationException) {
                    // Rethrowing keeps the job cancelled; the message is set only while the
                    // surface still owns this state.
                    if (surface.current()) result = m.t("已取消保存。", "Save cancelled.")
                    throw c
                } catch (e: Exception) {
                    if (surface.current()) {
                        // Server-side denial flips accessRejected, which makes attachmentCurrent
                        // false and therefore shows the unavailable notice instead of an error.
                        accessRejected = isAttachmentAccessDenied(e)
                        if (!accessRejected && attachmentCurrent()) {
                            // A retry is offered only when the chosen document was never opened
                            // for writing, so reusing it cannot collide with a partial write.
                            if (destination == DestinationWrite.NOT_ATTEMPTED) retryTarget = target
                            result = if (destination != DestinationWrite.NOT_ATTEMPTED && e is SecurityException) {
                                m.t("无法访问所选位置。请重新选择保存位置。", "Access to the selected location was lost. Choose a new location to save the file.")
                            } else {
                                m.t("附件未能保存到所选位置。请检查可用空间，或重新选择保存位置。", "The attachment could not be saved to this location. Check available space or choose another location.")
                            }
                        }
                    }
                } finally {
                    if (surface.current()) {
                        // A failed cleanup overrides any earlier message, because the chosen
                        // document may hold a truncated file.
                        if (destination == DestinationWrite.CLEANUP_FAILED && attachmentCurrent()) {
                            result = m.t(
                                "所选位置可能留有不完整的文件。请在文件管理器中检查，并重新选择保存位置。",
                                "The selected location may contain an incomplete file. Check it in your file manager and choose a new location.",
                            )
                        }
                        // When the surface has changed, busy is left alone because key(surface)
                        // has already replaced this state.
                        busy = false
                    }
                }
            }
        }

        // The contract is remembered per surface and mime so the launcher keeps a stable contract
        // object. picking is read before it is cleared, so a result that arrives when no pick was
        // requested is ignored.
        val launcher = rememberLauncherForActivityResult(remember(surface, mime) { ActivityResultContracts.CreateDocument(mime) }) { target ->
            val requested = picking
            picking = false
            if (requested && target != null) saveTo(target)
        }
        Column {
            retryTarget?.let { pendingTarget ->
                TextButton(enabled = !unavailable && !busy && !picking, onClick = {
                    saveTo(pendingTarget)
                }) { Text(m.t("重试保存到所选位置", "Retry saving to the selected location")) }
            }
            TextButton(enabled = !unavailable && !busy && !picking, onClick = {
                if (attachmentCurrent() && !busy && !picking) {
                    // Set before launching so that the save button and saveTo stay blocked until
                    // the picker returns.
                    picking = true
                    result = ""
                    // Only the last path segment is suggested, whichever separator is used:
                    // "docs\\report.pdf" becomes "report.pdf"; a blank name falls back to a fixed
                    // default.
                    val suggestedName = file.s("originalName", file.s("name"))
                        .substringAfterLast('/')
                        .substringAfterLast('\\')
                        .ifBlank { "Lumen_attachment" }
                    // If the launch throws, picking is reset here, because no result callback will
                    // arrive to clear it.
                    try { launcher.launch(suggestedName) }
                    catch (e: Throwable) {
                        picking = false
                        result = m.t("无法打开保存位置选择器。", "Could not open the save location picker.")
                    }
                }
            }) { Text(m.t("保存文件…", "Save file…")) }
            if (busy) {
                val total = totalBytes
                // Example: 512 KiB transferred of a 2 MiB total gives 0.25; the ratio is clamped
                // to 0..1, and a zero or unknown total falls back to BusyBar.
                if (total != null && total > 0L) LinearProgressIndicator(
                    progress = { (transferredBytes.toDouble() / total).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                ) else BusyBar(Modifier.fillMaxWidth())
                val downloaded = android.text.format.Formatter.formatFileSize(context, transferredBytes)
                val expected = total?.let {
                    "$downloaded / ${android.text.format.Formatter.formatFileSize(context, it)}"
                } ?: downloaded
                Text(expected, style = MaterialTheme.typography.labelSmall)
                TextButton({
                    // Cancelling the job makes copyAttachment throw and remove any partially
                    // written destination; saveTo's handlers then show the cancelled message.
                    transfer?.cancel()
                }) { Text(m.t("取消下载", "Cancel download")) }
            }
            if (unavailable) {
                Text(
                    m.t("附件已不可用。", "This attachment is no longer available."),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (result.isNotEmpty()) {
                Text(result, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The save's currency test: the surface, the attachment watch, the model's flag and the server's rejection. */
internal fun SaveAttachmentButtonCurrent(
    owner: MessageCollectionSurface,
    m: InoriModel,
    origin: Triple<Int, Int, Int>,
    watch: androidx.compose.runtime.State<MessageChangeJournal.AttachmentWatch?>,
    accessRejected: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = owner.current() && watch.value?.removed != true && !m.attachmentSourceUnavailable(origin) && !accessRejected.value

/**
 * && binds tighter than ||, so this is true either for an RpcFailure with one of the three codes
 * or for any AttachmentUnavailableException.
 */
internal fun isAttachmentAccessDenied(failure: Exception) =
    failure is RpcFailure && failure.code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND") ||
        failure is AttachmentUnavailableException

/** The message's files, or null when the list is missing or an entry has no valid id. */
internal fun completeAttachmentFiles(message: JSONObject): JSONArray? {
    // Entries may wrap the file under "file" or be the file object itself. An empty array passes
    // the all() check and is returned as complete.
    val files = message.optJSONArray("files") ?: return null
    val complete = (0 until files.length()).all { index ->
        val entry = files.optJSONObject(index)
        val attachment = entry?.optJSONObject("file") ?: entry
        attachment != null && attachment.id() > 0
    }
    return if (complete) files else null
}

/**
 * Throws IllegalStateException instead of returning null, for callers that cannot proceed with a
 * partial list.
 */
internal fun attachmentFilesForRefresh(message: JSONObject): JSONArray =
    checkNotNull(completeAttachmentFiles(message)) { "Incomplete attachment list" }

@Composable
internal fun rememberAttachmentWatch(
    m: InoriModel,
    owner: Any,
    origin: Triple<Int, Int, Int>?,
): MessageChangeJournal.AttachmentWatch? {
    // Starts as null on first composition and is filled only after the effect runs, so callers
    // treat null as "not removed".
    var watch by remember(owner, origin) { mutableStateOf<MessageChangeJournal.AttachmentWatch?>(null) }
    // Each change of model, owner or origin unregisters the previous source before registering the
    // new one; a null origin registers nothing.
    DisposableEffect(m, owner, origin) {
        val source = origin?.let { m.watchAttachmentSource(it) }
        watch = source
        onDispose { if (source != null) m.unwatchAttachmentSource(source) }
    }
    return watch
}

internal suspend fun currentAttachmentUrl(
    m: InoriModel,
    message: JSONObject,
    file: JSONObject,
    current: () -> Boolean,
): String = if (!current()) {
    // Expiry is raised as a cancellation so that callers report it as a cancelled save rather than
    // as a failure.
    throw CancellationException("Attachment owner expired")
} else if (file.s("_accessToken").isNotBlank()) {
    // Token-protected attachments are resolved again for a current URL.
    renewAttachmentUrl(
        m,
        Triple(message.id(), message.id("channelId"), file.id()),
        current,
    )
} else {
    // Files without an access token use their stored URL as is, and a missing URL counts as
    // unavailable.
    fileUrl(file) ?: throw AttachmentUnavailableException()
}

/** Resolves the attachment again to get a current URL. */
internal suspend fun renewAttachmentUrl(
    m: InoriModel,
    origin: Triple<Int, Int, Int>,
    current: () -> Boolean,
): String {
    // Checked before the resolve so that an expired owner does not start a new lookup.
    if (!current()) throw CancellationException("Attachment owner expired")
    val message = m.resolveMessageAttachment(origin, current)
    return fileUrl(message.file) ?: throw AttachmentUnavailableException()
}

/**
 * A negative attachment size counts as unknown and falls back to the response size.
 * Conflicting concrete sizes are rejected rather than choosing one.
 */
internal fun attachmentDownloadSize(
    attachmentSize: Long?,
    responseSize: Long?,
): Long? {
    // Examples: (-1, 100) gives 100; (100, null) gives 100; (null, null) gives null; (100, 90)
    // fails the check with IllegalStateException.
    val declared = attachmentSize?.takeIf { it >= 0L } ?: responseSize
    check(declared == null || responseSize == null || declared == responseSize) {
        "Attachment size does not match the response"
    }
    return declared
}

// Downloads to a temporary file first, then copies it to the target document.
private suspend fun copyAttachment(
    context: android.content.Context,
    raw: String,
    token: String,
    target: Uri,
    declaredSize: Long,
    current: () -> Boolean,
    progress: suspend (Long, Long?) -> Unit,
    destinationChanged: (DestinationWrite) -> Unit,
) {
    withContext(Dispatchers.IO) {
        // Non-HTTPS addresses fail here with IllegalArgumentException, before any request or
        // temporary file exists.
        require(Uri.parse(raw).scheme == "https")
        val request = Request.Builder().url(raw)
        // The bearer token is attached only for addresses under the API host prefix, so other
        // hosts never receive it.
        if (raw.startsWith("$ORIGIN/") && token.isNotBlank()) {
            request.header("Authorization", "Bearer $token")
        }
        val call = attachmentHttp.newCall(request.build())
        // Created before the try, so a failure here leaves nothing to delete; the finally block
        // removes it in every other case.
        val temporary = File.createTempFile("lumen-attachment-", ".download", context.cacheDir)
        // Cancels the request once the owner expires.
        val cancellationSupervisor = launch(Dispatchers.Default) {
            // execute() blocks without checking coroutine cancellation, so polling current() every
            // 250 ms is how an expired owner aborts the request. The loop never ends by itself,
            // which is why the finally block must cancel it or withContext would never return.
            while (true) {
                if (!current()) {
                    call.cancel()
                    break
                }
                delay(250)
            }
        }
        cancellationSupervisor.invokeOnCompletion { call.cancel() }
        var destinationOpened = false
        try {
            // Redirects are not followed, so a 3xx response is unsuccessful and becomes
            // AttachmentRejected with that status, which the caller does not retry.
            call.execute().use { response ->
                if (!response.isSuccessful) throw AttachmentRejected(response.code)
                // Only a complete representation is accepted.
                if (response.code == 206 || response.header("Content-Range") != null) {
                    throw IllegalStateException("Partial attachment response")
                }
                coroutineContext.ensureActive()
                if (!current()) throw CancellationException("Attachment owner expired")
                val body = response.body ?: throw IllegalStateException("Empty attachment response")
                // A negative content length means unknown; when both sizes are known they must
                // agree or attachmentDownloadSize throws.
                val returnedSize = body.contentLength().takeIf { it >= 0L }
                val expectedSize = attachmentDownloadSize(declaredSize, returnedSize)
                body.byteStream().use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var lastProgress = SystemClock.elapsedRealtime()
                        // The first report lets the UI switch to a determinate bar before any
                        // bytes arrive.
                        progress(0L, expectedSize)
                        while (true) {
                            coroutineContext.ensureActive()
                            if (!current()) throw CancellationException("Attachment owner expired")
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (!current()) throw CancellationException("Attachment owner expired")
                            total += read
                            // Checked after each read so that an oversized body is stopped early
                            // instead of filling the cache.
                            if (expectedSize != null && total > expectedSize) {
                                throw IllegalStateException("Attachment exceeded the expected size")
                            }
                            output.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            // Reports are throttled to one per 250 ms; the final report after the
                            // loop always carries the complete count.
                            if (now - lastProgress >= 250) {
                                progress(total, expectedSize)
                                lastProgress = now
                            }
                        }
                        // A body shorter than the expected size is rejected; with no expected
                        // size, any length is accepted.
                        if (expectedSize != null && total != expectedSize) {
                            throw IllegalStateException("Incomplete attachment")
                        }
                        coroutineContext.ensureActive()
                        if (!current()) throw CancellationException("Attachment owner expired")
                        progress(total, expectedSize)
                    }
                }
            }
            coroutineContext.ensureActive()
            if (!current()) throw CancellationException("Attachment owner expired")
            val resolver = context.contentResolver
            temporary.inputStream().buffered().use { input ->
                destinationChanged(DestinationWrite.ATTEMPTED)
                // Mode "wt" truncates an existing document, so stale bytes from an earlier write
                // do not remain past the new end.
                val output = resolver.openOutputStream(target, "wt")
                    ?: throw IllegalStateException("Cannot write attachment")
                destinationOpened = true
                output.use {
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        if (!current()) throw CancellationException("Attachment owner expired")
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    coroutineContext.ensureActive()
                    if (!current()) throw CancellationException("Attachment owner expired")
                }
            }
            coroutineContext.ensureActive()
            if (!current()) throw CancellationException("Attachment owner expired")
        } catch (e: Exception) {
            // An opened destination may hold a partial file; try to remove it.
            if (destinationOpened) {
                // NonCancellable lets the delete run even when the failure is a cancellation. A
                // thrown exception counts as not deleted.
                val cleared = withContext(NonCancellable) {
                    runCatching { DocumentsContract.deleteDocument(context.contentResolver, target) }.getOrDefault(false)
                }
                if (!cleared) destinationChanged(DestinationWrite.CLEANUP_FAILED)
            }
            // If this coroutine was cancelled, a CancellationException is thrown here instead of the
            // I/O error caused by aborting the call.
            coroutineContext.ensureActive()
            throw e
        } finally {
            // The watcher and the call are cancelled on success too; the temporary file is deleted
            // on every path, and any delete error is ignored.
            cancellationSupervisor.cancel()
            call.cancel()
            runCatching { temporary.delete() }
        }
    }
}
