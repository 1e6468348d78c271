/*
 * Shows a channel tools entry for the current voice channel and opens the chosen tool, either
 * channel activities or the tactics board, as a bundled web page in a WebView inside a dialog.
 * ChannelToolsButton owns the menu, the dialog, focus handoff and a per-tool attempt counter. A
 * retry increments the attempt, and the key around ChannelToolView then discards the old WebView
 * and builds a new one. ChannelToolView serves the page from app assets, passes page messages
 * through a JavaScript bridge to handleChannelToolRequest in a cancellable job, and sends
 * connection, refresh, theme and picker events back as 'inori-channel-android' DOM events. Each
 * callback first checks that its account, channel, selection, tool and attempt are still current.
 */
package chat.inorivoice.android

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.text.Regex
import org.json.JSONObject

/**
 * The page is loaded from this host and its files are served from app assets by
 * shouldInterceptRequest. Navigation to any other origin is refused.
 */
private const val CHANNEL_TOOLS_HOST = "inori-channel-tools.invalid"

/**
 * An asset path is made of optional directory segments of letters, digits, '_' and '-', followed
 * by a file name with one of the listed extensions. Directory segments cannot contain dots, so
 * "tactics-board/../x.js" fails the match. "tactics-board/js/app.js" passes.
 */
internal val assetPath = Regex("(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_.-]+\\.(html|js|css|json|jpg|png|svg)")

@Composable
fun ChannelToolsButton(m: InoriModel) {
    val channel = m.voiceChannel
    val account = m.accountGeneration
    val revision = m.voiceSelectionRevision
    // Every remembered value here is keyed on account, channel and selection revision, so a change
    // to any of them closes the menu and drops the open tool.
    var menu by remember(account, channel, revision) { mutableStateOf(false) }
    var tool by remember(account, channel, revision) { mutableStateOf<ChannelToolOpening?>(null) }
    val entryFocus = remember(account, channel, revision) { FocusRequester() }
    var restoreEntryFocus by remember(account, channel, revision) { mutableStateOf(false) }
    // The remember calls above run before this return, so they are composed even when there is no
    // voice channel.
    if (channel <= 0) return

    // True while the account, voice channel and selection this button was composed for are still current.
    fun current(): Boolean =
        m.loggedIn && m.accountGeneration == account && m.voiceChannel == channel &&
            m.voiceSelectionRevision == revision

    // Runs when the tool dialog closes. close() sets restoreEntryFocus, and this effect then moves
    // focus back to the entry button, but only if the same selection is still current.
    LaunchedEffect(tool) {
        if (tool == null && restoreEntryFocus && current()) {
            restoreEntryFocus = false
            entryFocus.requestFocus()
        }
    }
    Box {
        TextButton(
            onClick = { if (current()) menu = true },
            modifier = Modifier.focusRequester(entryFocus),
        ) { Text(m.t("频道工具", "Channel tools")) }
        // A menu choice only creates a ChannelToolOpening, which then shows the dialog below. The
        // check against current() drops clicks that arrive after the account or channel has
        // changed.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(m.t("频道活动", "Channel activities")) },
                onClick = {
                    menu = false
                    if (current()) tool = ChannelToolOpening("activities")
                },
            )
            DropdownMenuItem(
                text = { Text(m.t("战术板", "Tactics board")) },
                onClick = {
                    menu = false
                    if (current()) tool = ChannelToolOpening("tactics")
                },
            )
        }
    }
    // The dialog exists only while a tool is selected. Setting tool to null removes it and
    // disposes the WebView.
    tool?.let { selected ->
        val closeFocus = remember(selected) { FocusRequester() }
        // attempt starts at 0 for each newly selected tool. browser and dismissRequest are also
        // keyed on attempt, so a retry starts them fresh.
        var attempt by remember(account, channel, revision, selected) { mutableIntStateOf(0) }
        var browser by remember(account, channel, revision, selected, attempt) {
            mutableStateOf<WebView?>(null)
        }
        var dismissRequest by remember(account, channel, revision, selected, attempt) {
            mutableStateOf<ChannelToolBackRequest?>(null)
        }
        // Holds the attempt this composition was built for. activeOpening compares it with the
        // live attempt, so callbacks left over from an earlier attempt do nothing.
        val opening = attempt

        // The dialog is still showing this tool in this attempt.
        fun activeOpening(): Boolean = current() && tool === selected && attempt == opening

        // Returns early when called twice or from a stale attempt. It retires this attempt's draft
        // writer before clearing tool, and flags focus to return to the entry button.
        fun close() {
            if (!activeOpening()) return
            selected.retireDraftWriter(opening)
            restoreEntryFocus = true
            tool = null
        }

        // A fallback for a close request the page never answers. If dismissRequest is still the
        // same request after 750 ms, and the view has not changed, the dialog closes. A new
        // request or an answer replaces dismissRequest and restarts or ends this wait.
        LaunchedEffect(selected, opening, dismissRequest) {
            val request = dismissRequest ?: return@LaunchedEffect
            delay(750)
            if (dismissRequest === request) {
                dismissRequest = null
                if (browser === request.view) close()
            }
        }
        // Runs on a back or outside dismissal. Without a visible browser it closes at once.
        // Otherwise it asks the page to dismiss its own inner layer first. The dialog stays open
        // only if the page returns exactly true. While a request is pending, further dismissals
        // are ignored.
        val requestClose: () -> Unit = {
            val view = browser
            if (view == null) {
                close()
            } else if (dismissRequest == null) {
                val request = ChannelToolBackRequest(view)
                dismissRequest = request
                try {
                    // evaluateJavascript reports the result as JSON text, so a page that handled
                    // the dismissal yields the string "true". Any other value, including null when
                    // the function is missing, closes the dialog.
                    view.evaluateJavascript("window.inoriDismissToolLayer?.() === true") { result ->
                        if (dismissRequest === request) {
                            dismissRequest = null
                            if (browser === view && result != "true") close()
                        }
                    }
                } catch (_: IllegalStateException) {
                    dismissRequest = null
                    if (browser === view) close()
                }
            }
        }
        FixedSurfaceDialog(onDismissRequest = requestClose) {
            // Moves focus to the Close button each time a tool or attempt opens.
            LaunchedEffect(selected, opening) {
                if (activeOpening()) closeFocus.requestFocus()
            }
            Column(Modifier.fillMaxWidth().fillMaxHeight(0.88f)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        when (selected.kind) {
                            "tactics" -> m.t("战术板", "Tactics board")
                            else -> m.t("频道活动", "Channel activity")
                        },
                        Modifier.weight(1f).semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(
                        onClick = ::close,
                        modifier = Modifier.focusRequester(closeFocus),
                    ) { Text(m.t("关闭", "Close")) }
                }
                // Keying on the tool and attempt makes a retry discard the old ChannelToolView and
                // its WebView, then compose a new one.
                key(selected, opening) {
                    ChannelToolView(
                        m, channel, selected, opening, ::activeOpening,
                        onRetry = {
                            if (activeOpening()) {
                                // The draft is moved to the next attempt before the counter
                                // changes, so the rebuilt view reads it under the new attempt
                                // number.
                                selected.moveDraftTo(opening + 1)
                                attempt = attempt + 1
                            }
                        },
                        onBrowserChange = {
                            if (activeOpening()) {
                                // A different WebView, or null, invalidates any pending close
                                // request, because that request was made against the old page.
                                if (browser !== it) dismissRequest = null
                                browser = it
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Hosts one attempt of a tool. The WebView starts invisible, and the loading row shows until the
 * page sends "ready" and then "initialized". A load error, a renderer crash or the 15 second
 * timeout replaces it with a retry panel. All page-driven work runs in rendererJob, which is
 * cancelled on disposal, failure, release or renderer loss.
 */
@Composable
private fun ChannelToolView(
    m: InoriModel,
    channel: Int,
    tool: ChannelToolOpening,
    attempt: Int,
    currentAttempt: () -> Boolean,
    onRetry: () -> Unit,
    onBrowserChange: (WebView?) -> Unit,
    modifier: Modifier,
) {
    val kind = tool.kind
    // Main.immediate runs launched handlers without delay when already on the main thread, where
    // the WebView and Compose state are touched.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // A child of the composition's job, so leaving composition cancels it. It can also be
    // cancelled alone to stop all page requests. As a SupervisorJob, one failing request does not
    // cancel the others.
    val rendererJob = remember { SupervisorJob(scope.coroutineContext[Job]) }
    // Keeps the latest currentAttempt lambda, so long-lived WebView callbacks check against
    // current state rather than the state when they were created.
    val currentTool by rememberUpdatedState(currentAttempt)
    var disposed by remember { mutableStateOf(false) }
    // Disposal marks the view dead, stops every in-flight request and retires this attempt's draft
    // writer.
    DisposableEffect(Unit) { onDispose { disposed = true; rendererJob.cancel(); tool.retireDraftWriter(attempt) } }
    // Any kind other than "tactics" uses the activities bundle, and this root also limits which
    // asset paths may be served.
    val assetRoot = if (kind == "tactics") "tactics-board" else "channel-activities"
    val language = if (m.english) "en" else "zh"
    val ownId = m.ownId
    var loadFailed by remember { mutableStateOf(false) }
    var initialized by remember { mutableStateOf(false) }
    var browser by remember { mutableStateOf<WebView?>(null) }
    var closedByRenderer by remember { mutableStateOf(false) }

    fun active(): Boolean = !disposed && currentTool()

    // Stops requests and switches to the retry panel. It does nothing once the view is stale.
    fun failRenderer() {
        if (!active()) return
        tool.retireDraftWriter(attempt)
        rendererJob.cancel()
        loadFailed = true
    }

    // Only the tactics board is told about picker outcomes.
    fun notifyImportPicker(view: WebView?, type: String) {
        if (kind == "tactics" && view != null && active() && rendererJob.isActive) {
            view.evaluateJavascript("window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:{type:${JSONObject.quote(type)}}}))", null)
        }
    }

    val online = m.connectionOnline

    // Tells the page whether it can reach the server. online is true only when the connection flag
    // and the RPC link are both up. The effect restarts when the page initializes, fails, the view
    // changes or connectionOnline flips.
    LaunchedEffect(initialized, loadFailed, online, browser) {
        val view = browser ?: return@LaunchedEffect
        if (initialized && !loadFailed && active()) {
            view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:{type:'connection',online:${m.connectionOnline && m.rpc.connected}}}))",
                null,
            )
        }
    }

    // While the page is up and the connection is online, this subscribes to change events for this
    // channel and tells the page to refresh on each one. Going offline, failing or disposing
    // cancels the effect, and the finally block unsubscribes.
    LaunchedEffect(initialized, loadFailed, online, browser) {
        val view = browser ?: return@LaunchedEffect
        if (!initialized || loadFailed || !online || !active()) return@LaunchedEffect
        val method = if (kind == "tactics") "tactics.onChange"
            else "activities.onChange"
        val params = obj("channelId" to channel).apply {
            // Activities subscriptions also pass the tool kind as "game", while the tactics method
            // takes only the channel id.
            if (kind != "tactics") put("game", kind)
        }
        // Captures this effect's context so a refresh posted after the effect was cancelled can
        // see that and skip.
        val binding = currentCoroutineContext()

        // Asks the page to reload its data while this effect and the tool are still live.
        fun refresh() {
            // Posting runs the check and the script call on the view's thread. Events for another
            // channel are filtered out before this point.
            view.post {
                if (binding.isActive && active() && browser === view && !loadFailed) {
                    view.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:{type:'refresh'}}))",
                        null,
                    )
                }
            }
        }

        val subscription = try {
            m.rpc.subscribe(method, params) { event ->
                if (jo(event).id("channelId") == channel) refresh()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return@LaunchedEffect
        }
        try {
            // An initial refresh covers changes made before the subscription began. The effect
            // then suspends until cancelled.
            refresh()
            awaitCancellation()
        } finally {
            m.rpc.unsubscribe(subscription)
        }
    }

    val palette = MaterialTheme.colorScheme
    val reducedMotion = LocalReducedMotion.current
    // The theme JSON is rebuilt only when the palette or the reduced-motion setting changes.
    // "light" is true when the surface luminance is above 0.5. Colours are sent as opaque CSS hex.
    val themeMessage = remember(palette, reducedMotion) {
        obj(
            "type" to "theme",
            "light" to (palette.surface.luminance() > .5f),
            "reducedMotion" to reducedMotion,
            "palette" to obj(
                "bg" to palette.surface.cssHex(), "surface" to palette.surfaceContainer.cssHex(),
                "canvas" to palette.surfaceContainerLowest.cssHex(), "text" to palette.onSurface.cssHex(),
                "muted" to palette.onSurfaceVariant.cssHex(), "line" to palette.outline.cssHex(),
                "accent" to palette.primary.cssHex(),
            ),
        ).toString()
    }

    // If the page is neither initialized nor failed within 15 seconds, the attempt fails.
    // Initialization or failure restarts this effect, which cancels the pending delay.
    LaunchedEffect(initialized, loadFailed) {
        if (!initialized && !loadFailed) { delay(15_000); failRenderer() }
    }

    var filePickerCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The connection revision when the picker opened. A result after a reconnect is treated as
    // disconnected.
    var importGeneration by remember { mutableIntStateOf(0) }
    var pendingExport by remember { mutableStateOf<ChannelToolExport?>(null) }
    // Answers the WebView's pending file chooser exactly once. The URI is passed on only if this
    // view is still active and the same connection is still up. Otherwise the page receives null,
    // and the tactics board is told whether the user cancelled or the connection dropped.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val callback = filePickerCallback ?: return@rememberLauncherForActivityResult
        filePickerCallback = null
        val stillActive = active() && rendererJob.isActive
        val disconnected = !(m.rpc.connected && importGeneration == m.rpc.connectionRevision)
        callback.onReceiveValue(uri?.takeIf { stillActive && !disconnected }?.let { arrayOf(it) })
        if (stillActive) {
            if (uri == null) {
                notifyImportPicker(browser, "import-picker-cancelled")
            } else if (disconnected) {
                notifyImportPicker(browser, "import-picker-disconnected")
            }
        }
    }
    // Completes an export set by onExport. A second result while writing is ignored. A cancel
    // reports null, and any other non-OK or missing URI reports false, but only to a still-active
    // page. A valid URI starts the write in rendererJob, which clears pendingExport when done.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val export = pendingExport
        if (export == null || export.writing) return@rememberLauncherForActivityResult
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null || !active() || !rendererJob.isActive) {
            pendingExport = null
            if (active() && rendererJob.isActive) export.onResult(if (result.resultCode != Activity.RESULT_CANCELED) false else null)
        } else {
            export.writing = true
            export.onWriting()
            scope.launch(rendererJob) {
                saveChannelToolExport(export, rendererJob, m, uri, { pendingExport = null }, ::active)
            }
        }
    }

    // Replaces the WebView with a message and a focused Retry button. Returning here leaves the
    // AndroidView out of composition, so onRelease destroys it.
    if (loadFailed) {
        val retryFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { if (active()) retryFocus.requestFocus() }
        Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (closedByRenderer) {
                    // closedByRenderer is set only by onRenderProcessGone, which separates a crash
                    // from a load failure.
                    m.t("频道工具意外关闭。", "The channel tool closed unexpectedly.")
                } else {
                    m.t("无法加载此工具。", "Could not load this tool.")
                },
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            OutlinedButton(onClick = onRetry, modifier = Modifier.focusRequester(retryFocus)) {
                Text(m.t("重试", "Retry"))
            }
        }
        return
    }

    // Shown above the WebView until the page initializes. The WebView stays in composition but
    // invisible, so it can keep loading.
    if (!initialized) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BusySpinner(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(
                m.t("正在加载频道工具…", "Loading channel tool\u2026"),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
    AndroidView(
        factory = { context -> WebView(context).apply {
            visibility = View.INVISIBLE
            settings.javaScriptEnabled = true
            // JavaScript is the only capability enabled. File and content URLs, script-opened
            // windows and multiple windows are all off.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            var loaded = false
            webChromeClient = object : WebChromeClient() {
                // The WebView allows one chooser at a time, so a still-pending earlier callback is
                // answered with null first. If the document picker cannot launch, false tells the
                // WebView no chooser was shown.
                override fun onShowFileChooser(
                    view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
                ): Boolean {
                    filePickerCallback?.onReceiveValue(null)
                    filePickerCallback = callback
                    importGeneration = m.rpc.connectionRevision
                    return try {
                        importLauncher.launch(arrayOf("*/*"))
                        true
                    } catch (_: RuntimeException) {
                        filePickerCallback = null
                        false
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                // A page finishing on any other host is stopped.
                override fun onPageFinished(view: WebView, url: String) {
                    loaded = Uri.parse(url).host == CHANNEL_TOOLS_HOST && !disposed
                    if (!loaded) view.stopLoading()
                }
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame errors fail the attempt, so a missing sub-resource does not.
                    if (request.isForMainFrame && !disposed) loadFailed = true
                }
                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse,
                ) {
                    if (request.isForMainFrame && !disposed) loadFailed = true
                }
                override fun onReceivedSslError(
                    view: WebView,
                    handler: android.webkit.SslErrorHandler,
                    error: android.net.http.SslError,
                ) {
                    // Certificate errors are never continued and count as a load failure.
                    handler.cancel()
                    if (!disposed) loadFailed = true
                }
                override fun onRenderProcessGone(
                    view: WebView,
                    detail: android.webkit.RenderProcessGoneDetail,
                ): Boolean {
                    // Returning true tells the WebView the app handled the crash, so the app keeps
                    // running. The dead view is marked disposed at once, which stops later
                    // callbacks from touching it.
                    if (disposed) return true
                    disposed = true
                    loadFailed = true
                    closedByRenderer = true
                    rendererJob.cancel()
                    tool.retireDraftWriter(attempt)
                    if (browser === view) onBrowserChange(null)
                    return true
                }
                // Returning true blocks navigation. Only https on the tool host, with the default
                // port and no user info, may load.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    val allowed = uri.scheme == "https" &&
                        uri.host == CHANNEL_TOOLS_HOST &&
                        uri.port == -1 &&
                        uri.userInfo == null
                    return !allowed
                }

                // Serves the tool's bundled files for the tool host.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url
                    if (url.host != CHANNEL_TOOLS_HOST) return null
                    val path = url.path?.removePrefix("/") ?: return null
                    // Paths outside this tool's asset root, or not matching assetPath, are left to
                    // the WebView's normal loading.
                    if (!path.startsWith("$assetRoot/") || !assetPath.matches(path)) return null
                    // The regex allows only the listed extensions, so the else branch can only be
                    // svg.
                    val mimeType = when (path.substringAfterLast('.')) {
                        "html" -> "text/html"
                        "js" -> "text/javascript"
                        "css" -> "text/css"
                        "json" -> "application/json"
                        "jpg" -> "image/jpeg"
                        "png" -> "image/png"
                        else -> "image/svg+xml"
                    }
                    return try {
                        WebResourceResponse(mimeType, "utf-8", context.assets.open(path))
                    } catch (_: IOException) {
                        null
                    }
                }
            }
            // attempts counts in-flight non-lifecycle requests, not retries. readyReceived ensures
            // "ready" is accepted once. readyHandled is set when the handler finishes "ready", and
            // "initialized" is accepted only after that.
            var attempts = 0
            var readyReceived = false
            var readyHandled = false

            // Payloads are quoted as a JS string and parsed in the page, so the JSON is never
            // spliced in as code.
            fun send(payload: JSONObject) {
                if (active() && !loadFailed && rendererJob.isActive) {
                    evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:JSON.parse(${JSONObject.quote(payload.toString())})}))",
                        null,
                    )
                }
            }

            // Draft reads and writes are tied to this attempt's number. Oversized messages are
            // dropped before parsing, and the rest are posted to the view's thread for handling.
            addJavascriptInterface(ChannelToolsBridge(readDraft = { tool.readDraft(attempt) }, writeDraft = { tool.writeDraft(attempt, it) }, acknowledgeDraft = { tool.acknowledgeDraft(attempt, it) }) { raw ->
                if (raw.length > 10_000_100) return@ChannelToolsBridge
                post {
                    if (!active() || loadFailed || !rendererJob.isActive) return@post
                    val message = runCatching { JSONObject(raw) }.getOrNull() ?: return@post
                    val id = message.id()
                    val method = message.s("method")
                    if (method == "initialized") {
                        // "initialized" before "ready" has been handled is ignored, so the view
                        // becomes visible only after its ready handshake.
                        if (readyHandled && !initialized) initialized = true
                        return@post
                    }
                    if (method == "ready") {
                        if (readyReceived) return@post
                        readyReceived = true
                    } else if (!initialized || id <= 0) return@post
                    // Export and backup work offline and are not counted against the request limit.
                    val lifecycle = kind == "tactics" && method in setOf("export", "backup")
                    // Online requests fail quickly with TIMEOUT while the RPC link is down.
                    if (!lifecycle && method != "ready" && !m.rpc.connected) {
                        send(obj("id" to id, "code" to "TIMEOUT", "error" to m.t("连接已中断，等待重新连接。", "Connection lost. Waiting to reconnect.")))
                        return@post
                    }
                    // At most four online requests run at once. For example, a fifth request sent
                    // while four are still pending is refused until onFinished decrements the
                    // count.
                    if (!lifecycle && attempts >= 4) { send(obj("id" to id, "code" to "TOO_MANY_REQUESTS", "error" to m.t("工具正忙，请稍后重试。", "The tool is busy. Try again shortly."))); return@post }
                    if (!lifecycle) attempts++
                    scope.launch(rendererJob) {
                        handleChannelToolRequest(
                            method, channel, ownId, kind, context, message, id, m, lifecycle, rendererJob, save, raw,
                            this@apply, tool, attempt, ::active,
                            busy = { pendingExport != null || filePickerCallback != null },
                            fail = ::failRenderer,
                            onReady = { readyHandled = true },
                            onFinished = { if (!lifecycle) attempts-- },
                            onExport = { pendingExport = it },
                        )
                    }
                }
            }, "InoriChannelAndroid")
            loadUrl("https://$CHANNEL_TOOLS_HOST/$assetRoot/index.html?lang=$language")
        } },
        modifier = modifier,
        onRelease = { view ->
            rendererJob.cancel()
            tool.retireDraftWriter(attempt)
            if (browser === view) {
                // The parent is told only when it was tracking this view, so a newer view's
                // registration is not cleared.
                browser = null
                onBrowserChange(null)
            }
            filePickerCallback?.onReceiveValue(null)
            filePickerCallback = null
            pendingExport = null
            if (!closedByRenderer) {
                // After a renderer crash the view is only destroyed. Otherwise the bridge is
                // removed and loading stopped first.
                view.removeJavascriptInterface("InoriChannelAndroid")
                view.stopLoading()
            }
            view.destroy()
        },
        update = { view ->
            browser = view
            val visible = initialized && active() && !loadFailed && !closedByRenderer
            view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            onBrowserChange(view.takeIf { visible })
            if (visible) view.evaluateJavascript("window.dispatchEvent(new CustomEvent('inori-channel-android',{detail:JSON.parse(${JSONObject.quote(themeMessage)})}))", null)
        },
    )
}

/**
 * Drops alpha and writes six uppercase hex digits. For example, ARGB 0xFF1E88E5 becomes "#1E88E5".
 * Locale.ROOT keeps the digits ASCII.
 */
private fun Color.cssHex(): String = "#%06X".format(Locale.ROOT, toArgb() and 0xFFFFFF)
