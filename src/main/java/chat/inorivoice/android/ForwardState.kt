/*
 * Holds the Compose state of one message-forwarding action: an optional note, up to five chosen
 * targets, and a result for each target. The UI calls note and toggle until submit starts. submit
 * then builds one payload per target in list order and passes each to the injected send function,
 * recording Sent, Failed or Removed. removeSource and removeThread may arrive at any time. While a
 * submit is busy, their Removed marks are applied by that submit's finally block.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

internal class ForwardState(
    private val sourceId: Int,
    private val send: suspend (JSONObject) -> Any?
) {
    /**
     * The note is capped at 1,000 characters and frozen once a submit has started or the source is
     * gone.
     */
    var note by mutableStateOf("")
        private set
    val targets = mutableStateListOf<ForwardTarget>()
    val results = mutableStateMapOf<String, ForwardResult>()
    /**
     * Maps each target key to one client message id, created on first send and reused when a later
     * submit retries that target.
     */
    private val sendIds = mutableMapOf<String, String>()
    /**
     * Thread keys reported gone. They can't be toggled back in and are marked Removed once
     * forwarding has started.
     */
    private val removed = mutableSetOf<String>()
    var busy by mutableStateOf(false)
        private set
    var started by mutableStateOf(false)
        private set
    var sourceRemoved by mutableStateOf(false)
        private set

    fun note(value: String) {
        if (!started && !sourceRemoved) note = value.take(1_000)
    }

    fun toggle(target: ForwardTarget) {
        if (started || busy || sourceRemoved || target.key in removed) return
        // A known key is deselected. A new key is added only while fewer than five are chosen, so
        // a sixth pick is silently ignored.
        if (targets.any { it.key == target.key }) targets.removeAll { it.key == target.key }
        else if (targets.size < 5) targets.add(target)
    }

    fun removeSource() { sourceRemoved = true; if (!busy) markRemovedResults() }
    private fun markRemovedResults() {
        if (!started) return
        targets.forEach {
            // A Sent result is never overwritten, even if the source or thread disappears
            // afterwards.
            if ((sourceRemoved || it.key in removed) && results[it.key] != ForwardResult.Sent) {
                results[it.key] = ForwardResult.Removed
            }
        }
    }

    fun removeThread(channel: Int, root: Int) {
        val key = "$channel:$root"
        removed.add(key)
        // Before submit the row is simply dropped. After submit it stays visible so its outcome
        // can be shown.
        if (!started) targets.removeAll { it.key == key }
        else if (!busy && targets.any { it.key == key } && results[key] != ForwardResult.Sent) {
            results[key] = ForwardResult.Removed
        }
    }

    suspend fun submit() {
        if (busy || sourceRemoved || targets.isEmpty() || sourceId <= 0) return
        busy = true
        started = true
        try {
            // Iterates a copy of the target list.
            for (target in targets.toList()) {
                currentCoroutineContext().ensureActive()
                // On a repeated submit, rows already Sent are skipped, so only failed or unsent
                // rows are tried again.
                if (results[target.key] == ForwardResult.Sent) continue
                if (sourceRemoved || target.key in removed) { results[target.key] = ForwardResult.Removed; continue }
                val sendId = sendIds.getOrPut(target.key) { UUID.randomUUID().toString() }
                val payload = obj(
                    "channelId" to target.channelId, "content" to "", "files" to JSONArray(),
                    "forwardMessageId" to sourceId, "forwardNote" to note.trim(),
                    "clientMessageId" to sendId
                )
                if (target.parentMessageId > 0) payload.put("parentMessageId", target.parentMessageId)
                try {
                    val acknowledged = send(payload)
                    currentCoroutineContext().ensureActive()
                    // The acknowledgement must be a whole number in the positive Int range.
                    val messageId = (acknowledged as? Number)?.toDouble()
                    check(
                        messageId != null && messageId >= 1.0 && messageId <= 2147483647.0 &&
                            messageId % 1.0 == 0.0
                    ) {
                        "Missing forwarded message acknowledgement"
                    }
                    results[target.key] = ForwardResult.Sent
                } catch (error: TimeoutCancellationException) {
                    // A timeout raised inside send counts as this row failing, unless the
                    // surrounding coroutine was itself cancelled, in which case ensureActive
                    // rethrows.
                    currentCoroutineContext().ensureActive()
                    results[target.key] = ForwardResult.Failed(error)
                } catch (error: CancellationException) {
                    // Cancellation ends the whole batch instead of marking rows as failed.
                    throw error
                } catch (error: Exception) {
                    currentCoroutineContext().ensureActive()
                    results[target.key] = ForwardResult.Failed(error)
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so removals reported during sending
            // are applied and busy is reset.
            markRemovedResults()
            busy = false
        }
    }

}
