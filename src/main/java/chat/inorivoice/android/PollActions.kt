/*
 * Sends poll RPC calls for one message and routes their reads and mutations through the shared
 * PollCardState. refresh merges overlapping calls into repeat reads, while vote and end check the
 * current snapshot before sending a mutation.
 */
package chat.inorivoice.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

internal class PollActions(
    private val messageId: Int,
    val state: PollCardState,
    private val beforeRead: suspend () -> Unit = {},
    private val rpc: suspend (String, JSONObject, Boolean) -> Any?,
) {
    private var refreshing = false
    // Counts every refresh call, including calls made while a read is running.
    private var requested = 0L

    private suspend fun read(): JSONObject {
        beforeRead()
        // Checked after beforeRead, so a state change during that hook cancels the read.
        if (!state.active) throw CancellationException("Poll context changed")
        return jo(rpc("polls.get", obj("messageId" to messageId), false))
    }

    suspend fun refresh(): Boolean {
        requested++
        if (refreshing || !state.active) return false
        refreshing = true
        try {
            var seen = requested
            // Read again if further refreshes were requested while the last read ran.
            while (true) {
                while (state.busy && state.active) delay(25)
                if (!state.active) return false
                val ok = state.perform(true) { read() }
                // For example, if requested goes from 1 to 3 during a read, seen is still 1, so
                // the loop reads once more with seen set to 3.
                if (!state.active || seen == requested) return ok
                seen = requested
            }
        } finally {
            refreshing = false
        }
    }

    suspend fun vote(ids: List<Int>): Boolean {
        if (!state.loaded || !state.snapshot.optBoolean("canVote") || state.snapshot.pollClosed()) return false
        val expected = state.snapshot.optJSONArray("selectedOptionIds") ?: JSONArray()
        // The snapshot's current selection is copied by a string round trip into
        // expectedOptionIds.
        val input = obj("messageId" to messageId, "optionIds" to JSONArray(ids), "expectedOptionIds" to JSONArray(expected.toString()))
        return state.perform(
            refreshConflict = { read() },
            request = {
                jo(rpc("polls.vote", input, true))
            },
        )
    }

    suspend fun end(): Boolean {
        if (!state.loaded || !state.snapshot.optBoolean("canEnd") || state.snapshot.pollClosed()) return false
        return state.perform { jo(rpc("polls.end", obj("messageId" to messageId), true)) }
    }
}
