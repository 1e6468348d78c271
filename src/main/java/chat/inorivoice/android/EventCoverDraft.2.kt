/*
 * Holds the Compose-observable state for an event's cover edit and runs the save that sends it
 * together with the event text. submit first writes the event body when there is no acknowledged
 * server copy or a resend is pending. It then uploads any chosen image and sends setCover against
 * the acknowledged revision. When a write on an existing event fails, reviewRequired is set and
 * the server's copy is loaded into review. choose, remove, reset and submit do nothing until
 * acceptReview clears that flag, and valid is checked again after each suspension.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * original is the event the draft started from, and currentFile falls back to it until a server
 * copy is acknowledged.
 */
class EventCoverDraft(
    private val original: JSONObject?,
) {
    var uri by mutableStateOf<Uri?>(null)
        private set
    var removed by mutableStateOf(false)
        private set
    /**
     * Starts null and is set only from a successful write or an accepted review, so submit treats
     * null as "body not yet saved".
     */
    var acknowledged by mutableStateOf<JSONObject?>(null)
        private set
    var review by mutableStateOf<JSONObject?>(null)
        private set
    var reviewRequired by mutableStateOf(false)
        private set
    /**
     * Set when a review is accepted with local text kept, so the next submit writes the body again
     * on the new revision before touching the cover.
     */
    var resubmitBody by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set

    val currentFile: JSONObject?
        get() = (acknowledged ?: original)?.optJSONObject("cover")

    val changed: Boolean get() = uri != null || removed
    val bodyChanged: Boolean
        get() = review?.let { eventBodySignature(it) != eventBodySignature(acknowledged!!) } == true

    fun choose(value: Uri) {
        if (busy || reviewRequired) return
        uri = value
        removed = false
        error = ""
    }

    fun remove() {
        if (busy || reviewRequired) return
        uri = null
        // With no current cover, remove only drops a pending uri and changed becomes false.
        removed = currentFile != null
        error = ""
    }

    fun reset() {
        if (busy || reviewRequired) return
        uri = null
        removed = false
        error = ""
    }

    /**
     * False when nothing is selected or nothing is acknowledged, or when the selected event is a
     * different one.
     */
    private fun manageable(state: CommunityEventsState): Boolean {
        val selected = state.selected ?: return false
        val current = acknowledged ?: return false
        return id(selected) == id(current) &&
            selected.optBoolean("canManage") &&
            selected.s("status") in setOf("scheduled", "active") &&
            !state.forbidden
    }

    suspend fun refreshReview(state: CommunityEventsState, valid: () -> Boolean): Boolean {
        if (!valid()) return false
        val current = acknowledged ?: return false
        val id = id(current)
        // Cleared first so a failed open or a stale screen reports false instead of an old copy.
        review = null
        val opened = state.open(id)
        if (!valid()) return false
        // Copied through toString so later changes to state.selected do not alter the stored
        // review.
        if (opened) state.selected?.takeIf { id(it) == id }?.let { review = JSONObject(it.toString()) }
        return review != null
    }

    fun acceptReview(draft: EventDraft, keepText: Boolean) {
        val value = review ?: return
        if (keepText) draft.rebase(value) else draft.adopt(value)
        acknowledged = JSONObject(value.toString())
        resubmitBody = keepText
        sequence = if (keepText) EventCoverSequence.ResubmitBody else EventCoverSequence.Idle
        reviewRequired = false
        review = null
        error = ""
    }

    suspend fun submit(
        state: CommunityEventsState,
        draft: EventDraft,
        supported: () -> Boolean,
        valid: () -> Boolean,
        upload: suspend (Uri) -> String,
    ): Boolean {
        if (busy || reviewRequired || !valid()) return false
        // Body-only edits skip the supported check, which only gates cover changes.
        if (changed && !supported()) return false
        busy = true
        error = ""
        try {
            val bodyBase = acknowledged
            // The event body is written first when it is new or has to be sent again.
            if (bodyBase == null || resubmitBody) {
                val values = bodyBase?.let {
                    draft.values()
                        .put("eventId", id(it))
                        .put("expectedRevision", id(it, "revision"))
                } ?: draft.input(state.communityId)
                val action = when {
                    // create is used only when the draft has no original and nothing has been
                    // acknowledged.
                    bodyBase == null && draft.original == null -> "create"
                    else -> "update"
                }
                val written = state.write(action, values)
                if (!valid()) return false
                if (!written) {
                    // No review is possible without an acknowledged copy, so a failed first write
                    // just returns false.
                    if (bodyBase == null) return false
                    error = "body"
                    reviewRequired = true
                    refreshReview(state, valid)
                    return false
                }
                acknowledged = JSONObject(state.selected!!.toString())
                resubmitBody = false
            }
            // A body-only save ends here.
            if (!changed) return true
            if (!valid() || !supported() || !manageable(state)) {
                error = "permission"
                return false
            }
            // A pure removal uploads nothing, so the payload below carries no fileId.
            val fileId = uri?.let { upload(it) }
            // Permissions are checked again since the upload may have taken a while.
            if (!valid()) return false
            if (!supported() || !manageable(state)) {
                error = "permission"
                return false
            }
            val current = acknowledged!!
            val payload = obj(
                "eventId" to id(current),
                "expectedRevision" to id(current, "revision"),
            )
            if (fileId != null) payload.put("fileId", fileId)
            // A failed setCover is treated like a failed body write: the error is recorded and the
            // server copy is fetched for review.
            if (!state.write("setCover", payload)) {
                if (!valid()) return false
                error = "unconfirmed"
                reviewRequired = true
                refreshReview(state, valid)
                return false
            }
            if (!valid()) return false
            acknowledged = JSONObject(state.selected!!.toString())
            return true
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation propagates and is not reported as an upload
            // error.
            throw cancellation
        } catch (error: Exception) {
            // The error is shown only if the screen is still valid.
            if (valid()) this.error = "upload"
            return false
        } finally {
            // Runs on every exit, including early returns, so busy never stays set.
            busy = false
        }
    }

    // Where a save with a cover stands; the editor's save button takes its next step from it.
    var sequence by mutableStateOf(EventCoverSequence.Idle)
    // Set when a save with an image did not get its event text through; the next save then checks
    // that the picked image is still the one it had (its content fingerprint then).
    private var retryImage by mutableStateOf(false)
    var fingerprint: String? = null
    val staged: Uri? get() = uri.takeIf { retryImage }
    val selected: Uri? get() = uri
    val firstBody: Boolean get() = acknowledged == null
    val stage: EventCoverStage get() = if (uri != null && acknowledged == null) EventCoverStage.Previewing else EventCoverStage.Editing
    val prepared: Boolean get() = uri != null
    val keepExisting: Boolean get() = !removed && currentFile != null

    fun stageRetry(print: String?) {
        retryImage = true
        fingerprint = print
    }

    fun savingBody(withImage: Boolean) {
        retryImage = false
        if (!withImage) uri = null
        error = ""
    }

    // The saved event now carries the cover change: nothing is left to send.
    fun completed(event: JSONObject) {
        acknowledged = JSONObject(event.toString())
        uri = null
        removed = false
        retryImage = false
        fingerprint = null
        resubmitBody = false
    }

    fun finishStage(snapshot: JSONObject?, key: String?, permissionIssue: Boolean) {
        if (snapshot != null && key != null) {
            sequence = EventCoverSequence.Complete
            error = ""
        } else failSave(permissionIssue)
    }

    fun failSave(permissionIssue: Boolean, prepare: Boolean = false, changedAfterUpload: Boolean = false) {
        sequence = EventCoverSequence.Idle
        retryImage = false
        error = when {
            permissionIssue -> "permission"
            prepare -> "prepare"
            changedAfterUpload -> "changed"
            else -> "unconfirmed"
        }
    }
}
