/*
 * A function object that refreshes the channel structure and then takes one of three paths. It
 * reports a conflict, removes a discussion that is no longer available, or dismisses the surface
 * and opens that discussion. The whole body runs as the block given to perform, with the same
 * shared state as the other actions.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RefreshAndCloseAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val surface: MessageCollectionSurface,
    val m: InoriModel,
    val channel: Int,
    val detailConflict: MutableState<Boolean>,
    val directoryFresh: MutableState<Boolean>,
    val failureMessage: MutableState<String>,
    val failed: MutableState<Boolean>,
    val directory: MutableState<JSONObject?>,
    val detail: MutableState<JSONObject?>,
    val deleteTarget: MutableState<Pair<Int, Int>?>,
    val ch: JSONObject,
    val close: () -> Unit,
) : (() -> Unit) {

    override fun invoke() = perform(
        scope,
        busy,
        surface,
        m,
        channel,
        failed,
        detailConflict,
        directoryFresh,
        failureMessage,
        directory,
        detail,
    ) {
        // The lambda passed to refreshStructure checks whether the surface is still current. If
        // the returned value is false, the conflict message below is shown.
        val observedThread = refreshStructureApplied(m) {
            current(surface, m, channel)
        }
        // The check is repeated after the refresh, so nothing changes if the surface stopped being
        // current in the meantime.
        if (current(surface, m, channel)) {
            if (!observedThread) {
                directoryFresh.value = false
                failed.value = true
                failureMessage.value = m.t(
                    "讨论串已在其他地方更新，请刷新后继续。未保存的输入会保留。",
                    "This discussion changed elsewhere. Refresh to continue. Your unsaved input will be kept.",
                )
            } else {
                val discussion = m.referencedChannel(ch.id())
                // A discussion that is missing from the refreshed model, or that lacks a
                // privateDiscussion object, is removed instead of opened.
                if (discussion?.optJSONObject("privateDiscussion") == null) {
                    removeUnavailableDiscussion(
                        m,
                        detail,
                        deleteTarget,
                        directory,
                        failed,
                        failureMessage,
                        ch.id(),
                    )
                } else {
                    // close runs inside dismiss's callback, before the channel is opened.
                    surface.dismiss {
                        close()
                        m.openChannel(ch.id(), false, true)
                    }
                }
            }
        }
    }
}
