/*
 * Handles a web page's request to pick a file by launching an activity-result picker with the
 * page's MIME types. The request is refused, with the page's callback answered with null, when the
 * tool is inactive or uninitialized, its renderer job has ended, a pick or export is already
 * pending, or the RPC link is down. While a pick is pending, chooser holds the page's callback and
 * chooserConnection the connection revision at launch. A non-null chooser makes every later
 * request fail until chooser is cleared.
 */
package chat.inorivoice.android

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CompletableJob

internal class ChannelToolWebChromeClient(
    private val rendererJob: CompletableJob,
    private val m: InoriModel,
    private val pick: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val disposed: MutableState<Boolean>,
    private val currentTool: State<(() -> Boolean)?>,
    private val initialized: MutableState<Boolean>,
    private val chooser: MutableState<ValueCallback<Array<Uri>>?>,
    private val export: MutableState<ChannelToolExport?>,
    private val kind: String,
    private val chooserConnection: MutableIntState,
) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        if (
            !channelToolViewActive(disposed, currentTool) ||
                !initialized.value ||
                !rendererJob.isActive ||
                chooser.value != null ||
                export.value != null ||
                !m.rpc.connected
        ) {
            // Answering null keeps the page's file input from waiting forever, and returning true
            // tells WebView the callback is handled.
            callback.onReceiveValue(null)
            // A non-null chooser means a pick is already running, so a duplicate request is
            // refused without a notice.
            if (chooser.value == null) {
                notifyImportPicker(
                    kind,
                    rendererJob,
                    disposed,
                    currentTool,
                    view,
                    if (m.rpc.connected) "import-picker-unavailable" else "import-picker-disconnected",
                )
            }
            return true
        }
        chooserConnection.intValue = m.rpc.connectionRevision
        chooser.value = callback
        // Only MIME types are passed on; bare file extensions are dropped.
        val types = params.acceptTypes.filter { it.contains('/') }.toTypedArray()
        try {
            pick.launch(
                types.ifEmpty {
                    // Used when no MIME type remains, such as when acceptTypes is only [".json"].
                    arrayOf("application/json", "application/zip", "image/*")
                }
            )
        } catch (_: RuntimeException) {
            // Rolled back so that a failed launch does not block every later request.
            chooser.value = null
            callback.onReceiveValue(null)
            notifyImportPicker(kind, rendererJob, disposed, currentTool, view, "import-picker-unavailable")
        }
        return true
    }
}
