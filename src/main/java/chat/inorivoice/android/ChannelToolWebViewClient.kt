/*
 * Serves a channel tool's bundled files from the app's assets under a synthetic https host and
 * reports load and renderer failures. Only paths under /folder/ that match assetPath are answered
 * from assets, everything else gets an empty 404, and all navigation is blocked. When the tool's
 * index.html finishes loading while the tool is still active, pageLoaded is set and any deferred
 * init callback runs. The Ref holders share that state with the code that built this client.
 * Errors on the main frame or on the tool's .js or .css files, and renderer crashes, all go to
 * failRenderer with this client's tool and attempt.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CompletableJob

import java.io.ByteArrayInputStream

import kotlin.jvm.internal.Ref

internal class ChannelToolWebViewClient(
    private val folder: String,
    private val rendererJob: CompletableJob,
    private val pageLoaded: Ref.BooleanRef,
    private val sendInitWhenLoaded: Ref.ObjectRef<(() -> Unit)?>,
    private val disposed: MutableState<Boolean>,
    private val currentTool: State<(() -> Boolean)?>,
    private val loadFailed: MutableState<Boolean>,
    private val onBrowserChanged: (WebView?) -> Unit,
    private val rendererExited: MutableState<Boolean>,
    private val tool: chat.inorivoice.android.ChannelToolOpening,
    private val attempt: Int,
    private val browser: MutableState<WebView?>,
    private val context: Context,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        val uri = Uri.parse(url)
        if (
            uri.scheme == "https" &&
                uri.host == "inori-channel-tools.invalid" &&
                uri.path == "/$folder/index.html" &&
                channelToolViewActive(disposed, currentTool) &&
                !loadFailed.value &&
                rendererJob.isActive
        ) {
            pageLoaded.element = true
            // Runs the init step if one was queued before the page finished loading.
            sendInitWhenLoaded.element?.invoke()
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        rendererExited.value = true
        channelToolViewFailRenderer(tool, attempt, rendererJob, disposed, currentTool, loadFailed)
        // The browser is cleared only if this view is still the current one, so a newer WebView is
        // not detached. Returning true keeps WebView from killing the app process.
        if (browser.value === view) onBrowserChanged(null)
        return true
    }

    // The main frame and the tool's own scripts and stylesheets must load for the tool to work.
    private fun isRequiredResource(request: WebResourceRequest): Boolean =
        request.isForMainFrame ||
            request.url.let {
                // For example, a failure on /notes/app.js fails the tool, but a failure on
                // /notes/logo.png does not.
                it.scheme == "https" &&
                    it.host == "inori-channel-tools.invalid" &&
                    it.path?.startsWith("/$folder/") == true &&
                    (it.path?.endsWith(".js") == true || it.path?.endsWith(".css") == true)
            }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (isRequiredResource(request)) channelToolViewFailRenderer(tool, attempt, rendererJob, disposed, currentTool, loadFailed)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (isRequiredResource(request)) channelToolViewFailRenderer(tool, attempt, rendererJob, disposed, currentTool, loadFailed)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        val uri = request.url
        // For example, /notes/css/a.css becomes css/a.css; a path without the prefix is left whole
        // and is rejected below.
        val p = uri.path?.removePrefix("/$folder/").orEmpty()
        if (uri.scheme == "https" && uri.host == "inori-channel-tools.invalid") {
            // The double negation means the path starts with /folder/.
            if (!(uri.path?.startsWith("/$folder/") != true) && assetPath.matches(p)) {
                // The text after the last dot picks the type, so a.min.js gives "js"; a name with
                // no dot falls to octet-stream.
                val ext = p.substringAfterLast('.')
                val type = when (ext) {
                    "html" -> "text/html"
                    "js" -> "text/javascript"
                    "css" -> "text/css"
                    "png" -> "image/png"
                    "jpg" -> "image/jpeg"
                    "svg" -> "image/svg+xml"
                    "json" -> "application/json"
                    else -> "application/octet-stream"
                }
                // A missing asset makes open throw, which falls through to the 404.
                val input = runCatching { context.assets.open("$folder/$p") }.getOrNull()
                if (input != null) return WebResourceResponse(type, "UTF-8", input)
            }
        }
        // A response is always returned, so no request reaches the network.
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not found",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    // Navigation away from the bundled tool page is never allowed.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}
