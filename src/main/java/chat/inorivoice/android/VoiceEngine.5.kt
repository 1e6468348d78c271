/*
 * Runs two background loops for as long as a lifecycle ticket stays current: one sends a telemetry
 * frame every 350 ms, and the other, every 3 s, reports screen reception for the selected screen
 * and fetches who is viewing it. Work that touches engine state runs inside serialized(ticket),
 * and a poll result is kept only if the selection has not changed since the poll began.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VoiceEngine internal constructor(
    internal val rpc: Rpc,
    internal val scope: CoroutineScope,
    internal val lifecycle: VoiceLifecycle
) {
    internal var current = 0
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null

    // Runs two loops for as long as the ticket stays current: a fast telemetry tick and a slower
    // poll that reports screen reception and fetches the viewers of the selected screen.
    private fun startTelemetry(ticket: Long) {
        telemetry = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(350)
                runCatching { serialized(ticket) { telemetryFrame() } }
            }
        }
        viewerPolling = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(3_000)
                val pair = serialized(ticket) { selectedViewer() }
                // A remote id of 0 or a null consumer id means there is no selection, so this
                // cycle is skipped.
                if (pair.first == 0 || pair.second == null) continue
                try {
                    mediaMutate(
                        "voice.reportScreenReception",
                        obj("remoteId" to pair.first, "consumerId" to pair.second)
                    )
                } catch (error: CancellationException) {
                    // Rethrowing cancellation lets the loop end when its job is cancelled, rather
                    // than treating that as a failed report.
                    throw error
                } catch (_: Exception) {
                    // A failed report publishes null viewers for this pair and skips the viewer
                    // query.
                    publishViewerPoll(ticket, pair, null)
                    continue
                }
                try {
                    val viewers = jo(rpc.query("voice.screenViewers", obj("remoteId" to pair.first)))
                        .rows("viewers")
                        .map { it.id("userId") }
                    publishViewerPoll(ticket, pair, viewers)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    publishViewerPoll(ticket, pair, null)
                }
            }
        }
    }

    private suspend fun publishViewerPoll(
        ticket: Long,
        pair: Pair<Int, String?>,
        viewers: List<Int>?
    ) = serialized(ticket) {
        val latest = selectedViewer()
        // The selection is read again because it may have changed during the network calls; a
        // stale result is then dropped.
        if (latest.first == pair.first && latest.second == pair.second) {
            // The viewers are stored under the sharer id, and nothing is stored when the sharer is
            // null or 0.
            sink?.sharerId?.takeIf { it != 0 }?.let { snapshots.put(it, viewers) }
        }
    }
}
