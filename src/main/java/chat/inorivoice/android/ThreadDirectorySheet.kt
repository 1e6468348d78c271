/*
 * The thread directory of one channel as a bottom sheet: it owns the ThreadDirectoryState (loaded
 * through threads.list, again whenever the filter changes) and the collection surface, and shows
 * ThreadDirectorySheetContent. With onSelect set a picked thread is handed to it (a forward
 * target), otherwise the thread opens; create, when given, opens the standalone thread form.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject

@Composable
fun ThreadDirectorySheet(
    m: InoriModel,
    channelId: Int,
    choosingForward: Boolean,
    onSelect: ((JSONObject) -> Unit)? = null,
    create: () -> Unit = {},
    close: () -> Unit,
) {
    val surface = rememberMessageCollectionSurface(m, "threads:$channelId:$choosingForward")
    val scope = rememberCoroutineScope()
    val forum = m.referencedChannel(channelId)?.s("type") == "FORUM"
    val state = remember(surface) {
        ThreadDirectoryState(channelId, if (forum) "all" else "active") { params -> jo(m.rpc.query("threads.list", params)) }
    }
    LaunchedEffect(state, state.filter) { if (surface.current()) state.load() }
    BottomSurfaceDialog({ surface.dismiss(close) }) {
        ThreadDirectorySheetContent(m, create, choosingForward, channelId, surface, state, scope, onSelect, close)
    }
}
