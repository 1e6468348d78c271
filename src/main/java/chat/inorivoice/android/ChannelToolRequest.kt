/*
 * Handles one request from the channel tool web page and sends its replies back through
 * sendChannelToolMessage, tagged with the request id. A "ready" request builds an init message and
 * stores it in sendInitWhenLoaded, so it is sent either now or once the page has loaded. Other
 * requests that are not local exports are checked, then forwarded through channelToolResult with a
 * 9-second limit. Local exports turn the page's data into bytes off the main thread, put a
 * ChannelToolExport into exportState and open the system create-document dialog through launcher.
 * For every request that is not a local export, inflight is decremented in the finally block,
 * whatever the outcome.
 */
package chat.inorivoice.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The entry ChannelToolView calls for one page request: it shares the view's state with
 * runChannelToolRequest. The page posts "ready" from its running script, so the page counts as
 * loaded. busy reports an export or file pick already open; fail fails the view's renderer.
 */
internal suspend fun CoroutineScope.handleChannelToolRequest(
    method: String,
    channelId: Int,
    accountId: Int,
    kind: String,
    context: Context,
    command: JSONObject,
    id: Int,
    model: InoriModel,
    localExport: Boolean,
    rendererJob: CompletableJob,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    raw: String,
    webView: WebView,
    tool: ChannelToolOpening,
    attempt: Int,
    active: () -> Boolean,
    busy: () -> Boolean,
    fail: () -> Unit,
    onReady: () -> Unit,
    onFinished: () -> Unit,
    onExport: (ChannelToolExport) -> Unit,
) {
    val loadFailed = mutableStateOf(false)
    val inflight = Ref.IntRef()
    val exportState = mutableStateOf<ChannelToolExport?>(null)
    val chooser = mutableStateOf<ValueCallback<Array<Uri>>?>(if (busy()) ValueCallback {} else null)
    try {
        runChannelToolRequest(
            method, channelId, accountId, kind, context, Ref.ObjectRef(), Ref.BooleanRef().apply { element = true },
            command, id, model, localExport, rendererJob, launcher, raw, inflight, mutableStateOf(false),
            mutableStateOf(active), Ref.BooleanRef(), loadFailed, webView, tool, attempt, exportState, chooser,
        )
    } finally {
        exportState.value?.let(onExport)
        if (loadFailed.value) fail() else if (method == "ready") onReady()
        if (inflight.element < 0) onFinished()
    }
}

/** True while the view is not disposed and its tool attempt is still the current one. */
internal fun channelToolViewActive(disposed: MutableState<Boolean>, currentTool: State<(() -> Boolean)?>) =
    !disposed.value && currentTool.value?.invoke() == true

/** Stops the view's requests and marks its load failed, once, while it is still active. */
internal fun channelToolViewFailRenderer(
    tool: ChannelToolOpening,
    attempt: Int,
    rendererJob: CompletableJob,
    disposed: MutableState<Boolean>,
    currentTool: State<(() -> Boolean)?>,
    loadFailed: MutableState<Boolean>,
) {
    if (!channelToolViewActive(disposed, currentTool) || loadFailed.value) return
    tool.retireDraftWriter(attempt)
    rendererJob.cancel()
    loadFailed.value = true
}

/** Dispatches payload to the page as an 'inori-channel-android' event while the view is live. */
internal fun sendChannelToolMessage(
    rendererJob: CompletableJob,
    webView: WebView,
    disposed: MutableState<Boolean>,
    currentTool: State<(() -> Boolean)?>,
    loadFailed: MutableState<Boolean>,
    payload: JSONObject,
) {
    if (channelToolViewActive(disposed, currentTool) && !loadFailed.value && rendererJob.isActive) {
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:JSON.parse(${JSONObject.quote(payload.toString())})}))",
            null,
        )
    }
}

/** Tells the tactics board how a file pick ended. */
internal fun notifyImportPicker(
    kind: String,
    rendererJob: CompletableJob,
    disposed: MutableState<Boolean>,
    currentTool: State<(() -> Boolean)?>,
    view: WebView,
    type: String,
) {
    if (kind == "tactics") sendChannelToolMessage(rendererJob, view, disposed, currentTool, mutableStateOf(false), obj("type" to type))
}

/** Forwards one page operation to the server under prefix. */
internal suspend fun channelToolResult(method: String, model: InoriModel, prefix: String, input: JSONObject, kind: String): Any? =
    channelToolRpcCall(model, prefix, kind, method, input)

/** Turns the page's export data into the bytes to save. */
internal fun channelToolExportTask(png: Boolean, data: String): ByteArray = channelToolBytes(png, data)

/**
 * Writes a chosen export to uri off the main thread, then reports true or false to a still-active
 * page; clear runs either way.
 */
internal suspend fun saveChannelToolExport(
    export: ChannelToolExport,
    rendererJob: CompletableJob,
    model: InoriModel,
    uri: Uri,
    clear: () -> Unit,
    active: () -> Boolean,
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                model.application.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(export.bytes) }
            }.isSuccess
        }
        if (active() && rendererJob.isActive) export.onResult(saved)
    } finally {
        clear()
    }
}

/**
 * Each failure is turned into a reply carrying a code, such as TIMEOUT, EXPORT_BUSY or
 * SAVE_DIALOG_FAILED, rather than being thrown to the caller; the only exception is a cancellation
 * of the surrounding scope itself, which ensureActive rethrows.
 */
internal suspend fun CoroutineScope.runChannelToolRequest(
    method: String,
    channelId: Int,
    accountId: Int,
    kind: String,
    context: Context,
    sendInitWhenLoaded: Ref.ObjectRef<(() -> Unit)?>,
    pageLoaded: Ref.BooleanRef,
    command: JSONObject,
    id: Int,
    model: InoriModel,
    localExport: Boolean,
    rendererJob: CompletableJob,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    raw: String,
    inflight: Ref.IntRef,
    disposed: MutableState<Boolean>,
    currentTool: State<() -> Boolean>,
    initSent: Ref.BooleanRef,
    loadFailed: MutableState<Boolean>,
    webView: WebView,
    tool: ChannelToolOpening,
    attempt: Int,
    exportState: MutableState<ChannelToolExport?>,
    chooser: MutableState<ValueCallback<Array<Uri>>?>,
) {
    try {
        // A view that is disposed or no longer current gets no reply at all, but the finally block
        // still runs.
        if (!channelToolViewActive(disposed, currentTool)) return
        if (method == "ready") {
            val init = obj("type" to "init", "channelId" to channelId, "account" to accountId, "game" to kind)
            if (kind == "tactics") {
                // Only the tactics game gets the bundled map list. A read or parse failure here
                // falls into the Exception handler, which fails the renderer because the method is
                // "ready".
                init.put(
                    "maps",
                    JSONArray(context.assets.open("tactics-board/maps.json").bufferedReader().use { it.readText() }),
                )
            }
            // The closure clears itself first, so the init message is sent at most once even if
            // more than one caller invokes it.
            sendInitWhenLoaded.element = {
                sendInitWhenLoaded.element = null
                if (channelToolViewActive(disposed, currentTool) && !loadFailed.value && rendererJob.isActive) {
                    initSent.element = true
                    // The online flag is taken when the message is actually sent, not when "ready"
                    // arrived.
                    init.put("online", model.connectionOnline && model.rpc.connected)
                    sendChannelToolMessage(rendererJob, webView, disposed, currentTool, loadFailed, init)
                }
            }
            // If the page has not loaded yet, the closure stays stored in sendInitWhenLoaded for a
            // later call.
            if (pageLoaded.element) sendInitWhenLoaded.element?.invoke()
            return
        }
        var input = command.getJSONObject("input")
        // A write is only confirmed when the saved draft carries the same operation id.
        if (kind != "tactics" && method == "write") {
            // A draft that cannot be parsed counts as null, and so the write is rejected.
            runCatching { JSONObject(tool.readDraft(attempt)) }.getOrNull().let { saved ->
                val operationId = input.optString("operationId")
                // An empty operation id is always rejected, even if the saved draft also has an
                // empty one.
                if (saved == null || operationId.isEmpty() || saved.optString("operationId") != operationId) {
                    sendChannelToolMessage(rendererJob,
                            webView,
                            disposed,
                            currentTool,
                            loadFailed,
                            obj(
                                "id" to id,
                                "code" to "TIMEOUT",
                                "error" to model.t("未能确认本次操作。", "This action could not be confirmed."),
                            ))
                    return
                }
                // From here on, the stored draft replaces what the page sent, so the stored copy
                // is what gets forwarded.
                input = saved
            }
        }
        if (!localExport) {
            // The raw message is capped at 1,000,000 characters. The error call throws, and the
            // generic handler replies with code TIMEOUT because the exception is not an
            // RpcFailure.
            if (raw.length > 1_000_000) error("Check failed.")
            // The input must name this channel. Its game must match as well, except for tactics,
            // which skips the game check.
            if (input.id("channelId") != channelId || (kind != "tactics" && input.s("game") != kind)) error("Check failed.")
            val otherKind = if (kind != "tactics") "activities" else "tactics"
            // When the 9-second limit passes, a TimeoutCancellationException is thrown; it is a
            // CancellationException, so it reaches the cancellation handler below.
            val result =
                withTimeout(9_000) { channelToolResult(method, model, otherKind, input, kind) }
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj("id" to id, "result" to (result ?: JSONObject.NULL)))
            return
        }
        val exportPng = method == "export"
        val requestedData = input.s(if (exportPng) "png" else "json")
        // PNG data URLs may be up to 10,000,000 characters long, and JSON text up to 900,000.
        val maxDataLength = if (exportPng) 10_000_000 else 900_000
        if (requestedData.isNullOrBlank() || requestedData.length > maxDataLength) error("Check failed.")
        if (exportPng && !requestedData.startsWith("data:image/png;base64,")) error("Check failed.")
        // An export or file chooser that is already open blocks this one before any conversion
        // work starts.
        if (exportState.value != null || chooser.value != null) {
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj(
                        "id" to id,
                        "code" to "EXPORT_BUSY",
                        "error" to model.t(
                            "请先完成当前文件操作，再重试导出。",
                            "Finish the current file operation, then try exporting again.",
                        ),
                    ))
            return
        }
        // The conversion runs on the Default dispatcher so the main thread is not blocked by large
        // payloads.
        val bytes = withContext(Dispatchers.Default) { channelToolExportTask(exportPng, requestedData) }
        val onSaved = {
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj("id" to id, "type" to "save-writing"))
        }
        // A save result of false reports SAVE_WRITE_FAILED. A result of true sends result true,
        // and null sends result false.
        val onResult = { saved: Boolean? ->
            if (saved == false) sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj(
                        "id" to id,
                        "code" to "SAVE_WRITE_FAILED",
                        "error" to model.t(
                            "无法写入文件。请选择保存位置后重试。",
                            "Could not write the file. Choose a save location and try again.",
                        ),
                    ))
            else sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj("id" to id, "result" to (saved == true)))
        }
        val export = ChannelToolExport(bytes, onSaved, onResult)
        // The conversion above suspended, so the view may have gone away in the meantime. In that
        // case the function returns without sending a reply.
        if (!(channelToolViewActive(disposed, currentTool) && !loadFailed.value && rendererJob.isActive)) return
        // The busy check is repeated because exportState or chooser may have been set while the
        // conversion was suspended.
        if (exportState.value != null || chooser.value != null) {
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj(
                        "id" to id,
                        "code" to "EXPORT_BUSY",
                        "error" to "Export already in progress",
                    ))
            return
        }
        // exportState is set before the dialog is launched, so a request arriving meanwhile sees
        // the export as busy.
        exportState.value = export
        try {
            launcher.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (exportPng) "image/png" else "application/json").putExtra(
                        Intent.EXTRA_TITLE,
                        if (exportPng) "Inori-Tactics.png" else "Inori-Tactics.json",
                    )
            )
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj("id" to id, "type" to "save-dialog-opened"))
        } catch (_: RuntimeException) {
            // exportState is cleared when the launch fails, so it does not block later exports.
            exportState.value = null
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj(
                        "id" to id,
                        "code" to "SAVE_DIALOG_FAILED",
                        "error" to model.t(
                            "无法打开保存窗口，请重试。",
                            "Could not open the save dialog. Try again.",
                        ),
                    ))
        }
    } catch (e: CancellationException) {
        // ensureActive rethrows when this scope itself was cancelled, so only a cancellation of
        // this request, such as the timeout, produces the TIMEOUT reply.
        ensureActive()
        sendChannelToolMessage(rendererJob,
                webView,
                disposed,
                currentTool,
                loadFailed,
                obj(
                    "id" to id,
                    "code" to "TIMEOUT",
                    "error" to model.t("请求尚未确认，请重试。", "Request not confirmed. Try again."),
                ))
    } catch (e: Exception) {
        // A failed "ready" request also fails the renderer. It then still receives an error reply
        // below, because "ready" is never a local export.
        if (method == "ready") channelToolViewFailRenderer(tool,
                attempt,
                rendererJob,
                disposed,
                currentTool,
                loadFailed)
        // Local export failures use one fixed code and do not go through the RpcFailure mapping.
        if (localExport) {
            sendChannelToolMessage(rendererJob,
                    webView,
                    disposed,
                    currentTool,
                    loadFailed,
                    obj(
                        "id" to id,
                        "code" to "EXPORT_PREPARATION_FAILED",
                        "error" to "Export preparation failed",
                    ))
            return
        }
        val rpcFailure = e as? RpcFailure
        // An RpcFailure with a non-blank code keeps that code. Any other exception, such as the
        // IllegalStateException thrown by a failed check, is reported as TIMEOUT.
        val failureCode = rpcFailure?.code?.takeIf { it.isNotBlank() } ?: "TIMEOUT"
        sendChannelToolMessage(rendererJob,
                webView,
                disposed,
                currentTool,
                loadFailed,
                obj(
                    "id" to id,
                    "error" to failureText(model, e),
                    "code" to failureCode,
                    "reason" to rpcFailure?.message,
                ))
    } finally {
        // Local exports are excluded from this decrement.
        if (!localExport) inflight.element--
    }
}
