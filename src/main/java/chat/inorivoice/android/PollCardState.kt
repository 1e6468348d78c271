/*
 * Holds the Compose-observable state of one poll card: a JSON snapshot from the server, the user's
 * local option selection, and flags for loading, in-flight requests and failures. Server data
 * enters through applySummary for shared summaries and through accept for full responses. perform
 * wraps a suspend request, sets busy while it runs, and sends the result into accept or into the
 * failure flags. Every mutation is skipped once the valid callback returns false. All setters are
 * private, so only these methods change what the UI reads.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class PollCardState(
    initial: JSONObject = JSONObject(),
    private val valid: () -> Boolean = { true },
) {
    var snapshot by mutableStateOf(initial)
        private set
    var selected by mutableStateOf(emptySet<Int>())
        private set
    var loaded by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var forbidden by mutableStateOf(false)
        private set
    var conflict by mutableStateOf(false)
        private set
    val active get() = valid()

    private fun ownVotes(value: JSONObject) =
        value.optJSONArray("selectedOptionIds")
            ?.let { array -> (0 until array.length()).map(array::optInt).toSet() }
            ?: emptySet()

    fun applySummary(summary: JSONObject) {
        if (!valid() || summary.optInt("revision") < snapshot.optInt("revision")) return
        // The merged result goes into a fresh copy, so snapshot is replaced by a new object rather
        // than changed in place.
        val updated = JSONObject(snapshot.toString())
        // Only these shared fields are merged. Caller-specific fields such as selectedOptionIds
        // keep their current values.
        listOf(
            "question",
            "options",
            "allowMultiple",
            "expiresAt",
            "closedAt",
            "closed",
            "revision",
            "totalVoters",
        ).forEach { field -> if (summary.has(field)) updated.put(field, summary.get(field)) }
        snapshot = updated
    }

    fun accept(next: JSONObject, preserveDraft: Boolean = false) {
        if (!valid()) return
        val current = ownVotes(snapshot)
        val nextVotes = ownVotes(next)
        // Keep the user's unsent selection when the server's own votes did not change.
        val draft = preserveDraft && loaded && nextVotes == current && selected != current
        // An older revision only contributes the caller-specific fields.
        val incoming = if (next.optInt("revision") < snapshot.optInt("revision")) {
            JSONObject(snapshot.toString()).apply {
                listOf("selectedOptionIds", "canVote", "canEnd").forEach { field ->
                    if (next.has(field)) put(field, next.get(field))
                }
            }
        } else next
        snapshot = incoming; loaded = true; forbidden = false
        // A kept draft loses any option id that is missing from the incoming options. For example,
        // draft {1,3} with options 1 and 2 becomes {1}.
        selected = if (draft) {
            selected.intersect(rows(incoming, "options").map(::id).toSet())
        } else nextVotes
    }

    fun choose(id: Int) {
        // The selection changes only for a loaded, votable, open poll, and only when the id
        // matches one of its options.
        if (
            !loaded ||
                busy ||
                !snapshot.optBoolean("canVote") ||
                pollClosed(snapshot) ||
                rows(snapshot, "options").none { candidate -> id(candidate) == id }
        ) return
        // A single-choice poll replaces the selection. A multiple-choice poll toggles it, so
        // choosing 2 with {1,2} selected gives {1}.
        selected = if (!snapshot.optBoolean("allowMultiple")) setOf(id)
        else if (id in selected) selected - id else selected + id
    }

    suspend fun perform(
        preserveDraft: Boolean = false,
        refreshConflict: suspend () -> JSONObject? = { null },
        request: suspend () -> JSONObject,
    ): Boolean {
        // While a request is in flight, another call returns false without starting a second
        // request.
        if (busy || !valid()) return false
        busy = true; failed = false; conflict = false
        return try {
            val result = request()
            if (valid()) {
                accept(result, preserveDraft)
                true
            } else false
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic handler, so it never sets failed or
            // conflict.
            throw error
        } catch (error: Exception) {
            if (!valid()) return false
            failed = true
            if (error is RpcFailure && error.code == "CONFLICT") {
                conflict = true
                try {
                    // The refreshed poll is accepted without preserving the draft, so the
                    // selection resets to the server's own votes.
                    refreshConflict()?.let { accept(it) }
                } catch (refreshError: CancellationException) {
                    throw refreshError
                } catch (refreshError: Exception) {
                    // A failed refresh leaves the current snapshot in place.
                }
            }
            // These codes wipe the card back to an unloaded, empty state. The next successful
            // accept clears forbidden.
            if (error is RpcFailure && error.code in setOf("FORBIDDEN", "NOT_FOUND", "UNAUTHORIZED")) {
                snapshot = JSONObject()
                selected = emptySet()
                loaded = false
                forbidden = true
            }
            false
        } finally {
            // busy is cleared on every exit, including cancellation and the early returns.
            busy = false
        }
    }

}
