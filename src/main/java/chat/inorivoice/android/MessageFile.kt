/*
 * Shows one file attachment of a chat message as a button that looks up the attachment's address
 * in a coroutine and opens it with another app, followed by a save button and a status line. A
 * collection surface, keyed by message, file and name, scopes all local state. Each step after a
 * suspension checks current() again before it changes state or starts an activity. The busy, error
 * and accessRejected flags drive the spinner, whether the button is enabled, and which message
 * appears below it.
 */
package chat.inorivoice.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun MessageFile(m: InoriModel, message: JSONObject, file: JSONObject) {
    // For message id m1, file id f2 and name a.pdf, this gives "m1:f2:a.pdf", which names the
    // surface.
    val fallbackSourceKey = "${id(message)}:${id(file)}:${s(file, "name")}"
    val surface = rememberMessageCollectionSurface(m, "message-file:$fallbackSourceKey")
    // Keying on the surface means a new surface starts with fresh busy, error, accessRejected and
    // watch state, so nothing carries over from an earlier one.
    key(surface) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf("") }
        // The coroutine reads currentFile.value, so it uses the newest file object even if
        // recomposition passes a fresh one while a request runs.
        val currentFile = rememberUpdatedState(file)
        val target = Triple(id(message), id(message, "channelId"), id(file))
        val watch = rememberUpdatedState(rememberAttachmentWatch(m, surface, target))
        var accessRejected by remember { mutableStateOf(false) }
        // This is a function rather than a stored value, so each call reads the surface, the
        // watch, source availability and access rejection anew.
        fun current() = surface.current() &&
            watch.value?.removed != true &&
            !m.attachmentSourceUnavailable(target) &&
            !accessRejected
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(
                enabled = !busy && current(),
                onClick = {
                    if (current() && !busy) {
                        busy = true
                        error = ""
                        scope.launch {
                            try {
                                // The current() check is passed into the address lookup itself,
                                // not only used around it.
                                val address = currentAttachmentUrl(m, message, currentFile.value, ::current)
                                val uri = Uri.parse(address)
                                // Only web addresses are handed to other apps.
                                if (uri.scheme !in setOf("https", "http")) throw IllegalStateException("Unsupported attachment address")
                                // The attachment may have gone stale while the address was
                                // awaited; the view is then skipped silently, and finally still
                                // clears busy.
                                if (!current()) return@launch
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (cause: CancellationException) {
                                // Cancellation is rethrown so that it is not shown as an open
                                // error.
                                throw cause
                            } catch (_: ActivityNotFoundException) {
                                if (surface.current()) error = m.t("未找到可打开此附件的应用。", "No app is available to open this attachment.")
                            } catch (cause: Exception) {
                                if (surface.current()) {
                                    // When access is denied, current() becomes false, which
                                    // disables the button and selects the "no longer available"
                                    // text instead of a retry message.
                                    accessRejected = isAttachmentAccessDenied(cause)
                                    if (!accessRejected && current()) {
                                        error = m.t(
                                            "附件暂时无法打开，请检查网络或访问权限后重试。",
                                            "Could not open this attachment. Check your connection or access, then retry."
                                        )
                                    }
                                }
                            } finally {
                                // State writes happen only while the surface is still current.
                                if (surface.current()) busy = false
                            }
                        }
                    }
                }
            ) {
                if (busy) BusySpinner(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(InoriIcons.attachFile, null)
                Spacer(Modifier.width(8.dp))
                Text(
                    s(file, "originalName", s(file, "name")),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            SaveAttachmentButton(m, message, file)
            // Access rejection takes precedence over the error. The error shows only while
            // current() holds, so it disappears once the attachment is removed.
            if (surface.current() && accessRejected) {
                Text(
                    m.t("附件已不可用。", "This attachment is no longer available."),
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (current() && error.isNotEmpty()) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
