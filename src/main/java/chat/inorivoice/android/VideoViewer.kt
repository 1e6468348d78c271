/*
 * Shows a video in a fixed-size dialog: a message-collection surface tied to the URL backs a
 * playback state, which the native player and transport controls share, with preview actions
 * below. Both ways of closing, dismissing the dialog or the close action, call surface.dismiss
 * with the caller's close callback.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun VideoViewer(m: InoriModel, url: String, close: () -> Unit) {
    val surface = rememberMessageCollectionSurface(
        m = m,
        target = "video-preview:$url"
    )
    // Keying on the surface discards the content, including the playback remembered inside it,
    // whenever a different surface is returned.
    key(surface) {
    VideoViewerContent(m, url, surface, close)
    }
}

@Composable
private fun VideoViewerContent(
    m: InoriModel,
    url: String,
    surface: MessageCollectionSurface,
    close: () -> Unit
) {
    val playback = rememberVideoPlayback(surface)
    FixedSurfaceDialog(onDismissRequest = { surface.dismiss(close) }) {
        // For example, a 600dp max height gives the actions 252dp, and a 100dp max height gives
        // 56dp.
        BoxWithConstraints(Modifier.padding(16.dp)) {
            // Action area gets at least 56dp and at most the full height, nominally 42% of it
            val actionHeight = minOf(
                maxHeight,
                maxOf(56.dp, (maxHeight.value * 0.42f).dp)
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With fill set to false, the scrolling column takes only the height its content
                // needs, up to the space left after the actions.
                Column(Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(
                        text = m.t("视频预览", "Video preview"),
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium
                    )
                    BoxWithConstraints(Modifier.fillMaxWidth().heightIn(max = 500.dp)) {
                        // The height comes from the width and the playback aspect ratio, capped by
                        // the 500dp limit; for example, 320dp wide at 16/9 gives 180dp.
                        val videoHeight = minOf(maxWidth / playback.aspect, maxHeight)
                        NativeVideo(
                            m = m,
                            url = url,
                            playback = playback,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(videoHeight)
                        )
                    }
                    VideoTransport(m, playback, loadingTag = "video-preview-loading")
                }
                MediaPreviewActions(
                    m = m,
                    url = url,
                    video = true,
                    close = { surface.dismiss(close) },
                    modifier = Modifier.heightIn(max = actionHeight)
                )
            }
        }
    }
}
