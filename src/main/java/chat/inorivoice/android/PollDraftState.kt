/*
 * Holds a poll draft as Compose state and turns it into a JSON request body on submit. Options
 * change only through add, remove and edit, which stop working once the draft is frozen. valid
 * checks every limit before submit sends anything. submit freezes the draft and caches both the
 * body and the client message id, so a retry resends the same request. Only a rejected send
 * unfreezes it and replaces them. The reply target is fixed once by captureReply and can be
 * dropped after a rejection marks it deleted.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

class PollDraftState {
    var question by mutableStateOf("")
    var options by mutableStateOf(listOf(PollDraftOption(1), PollDraftOption(2)))
    var allowMultiple by mutableStateOf(false)
    var durationMinutes by mutableIntStateOf(1_440)
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var frozen by mutableStateOf(false)
        private set
    var failure by mutableStateOf<Exception?>(null)
        private set
    var clientMessageId = UUID.randomUUID().toString()
        private set
    /**
     * Starts at 3 because the two initial options take ids 1 and 2, and ids are never reused after
     * removal.
     */
    private var nextId = 3
    /**
     * Built by the first submit and resent unchanged by later ones until a rejection clears it.
     */
    private var payload: JSONObject? = null
    /** The reply target is resolved only once; later calls return the first result. */
    private var replyCaptured = false
    var replyId by mutableStateOf<Int?>(null)
        private set
    var replyMention by mutableStateOf<Boolean?>(null)
        private set
    var replyDeleted by mutableStateOf(false)
        private set

    /**
     * Resolves the reply target on the first call and keeps it for the rest
     * of the draft. The mention flag is only kept when a target was found.
     */
    fun captureReply(mention: Boolean? = null, resolve: () -> Int?): Int? {
        if (!replyCaptured) { replyId = resolve(); replyMention = if (replyId == null) null else mention; replyCaptured = true }
        return replyId
    }

    fun markReplyDeleted(id: Int) { if (replyId == id) replyDeleted = true }

    /** Drops a reply target marked as deleted while the draft is editable and idle. */
    fun removeDeletedReply() {
        if (replyDeleted && !frozen && !busy) { replyId = null; replyMention = null; replyDeleted = false }
    }

    /**
     * Text and emoji are compared after trimming, so options (" Yes", "") and ("Yes", "") count as
     * duplicates and make the draft invalid.
     */
    val valid get() =
        question.trim().length in 1..300 &&
        options.size in 2..10 &&
        options.all { it.text.trim().length in 1..100 && it.emoji.trim().length <= 64 } &&
        options.map { it.text.trim() to it.emoji.trim() }.distinct().size == options.size &&
        durationMinutes in pollDurations
    fun add() { if (!frozen && options.size < 10) options = options + PollDraftOption(nextId++) }
    fun remove(id: Int) { if (!frozen && options.size > 2) options = options.filterNot { it.id == id } }
    fun edit(id: Int, text: String? = null, emoji: String? = null) {
        // Input is cut to 100 or 64 characters, and a null argument keeps the old value.
        if (!frozen) options = options.map { opt -> if (opt.id == id) opt.copy(text = text?.take(100) ?: opt.text, emoji = emoji?.take(64) ?: opt.emoji) else opt }
    }

    suspend fun submit(validContext: () -> Boolean, send: suspend (JSONObject, String) -> Unit): Boolean {
        // busy rejects a second submit while a send is running.
        if (busy || !valid || !validContext()) return false
        val body = payload ?: obj(
            "question" to question.trim(), "allowMultiple" to allowMultiple, "durationMinutes" to durationMinutes,
            "options" to JSONArray(options.map { obj("text" to it.text.trim(), "emoji" to it.emoji.trim()) })
        ).also { payload = it }
        // Freezing before the send blocks option edits while the request is in flight.
        frozen = true
        busy = true
        failed = false
        failure = null
        return try {
            // A copy parsed from the string is sent, so the send cannot change the cached payload.
            send(JSONObject(body.toString()), clientMessageId)
            true
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is caught before CancellationException because it is a
            // subclass, and a timeout keeps the draft frozen with the same id and payload.
            failed = true
            failure = e
            false
        } catch (e: CancellationException) {
            // Rethrow so cancellation is not swallowed.
            failed = true
            throw e
        } catch (e: Exception) {
            failed = true
            failure = e
            // Only a rejected send unlocks editing and gets a fresh client id.
            if (e is RpcFailure && e.pollSendRejected) {
                payload = null
                clientMessageId = UUID.randomUUID().toString()
                frozen = false
                // A missing reply target marks the current reply as deleted.
                if (e.isMissingReplyTarget) replyId?.let { markReplyDeleted(it) }
            }
            false
        } finally {
            // Cleared on every exit, including a rethrown cancellation.
            busy = false
        }
    }
}
