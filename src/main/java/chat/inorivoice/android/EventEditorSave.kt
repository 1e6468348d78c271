/*
 * The event editor's save steps: what an edit (ManagementEdit) carries and its currency check, the
 * save of the event text with its cover (eventSave), the cover removal that runs before the text
 * save, the choice after a cover review, and the retry of a cover upload that failed after the text
 * was saved (EventCoverPayload), with the read-back of the saved event and its cover image. Small
 * labels for the editor's channel and clock-overlap chips.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.security.MessageDigest
import java.time.ZoneOffset
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

enum class EventCoverSequence { Idle, SaveBody, UploadCover, ResubmitBody, Complete }
enum class EventCoverStage { Editing, Previewing }

// What each edit carries besides its lifetime: the caller's cover upload, when it supplies one
// (otherwise the picked file is uploaded), and the event whose text it saved.
private val editUploads = WeakHashMap<ManagementEdit, suspend (Uri) -> String>()
private val editEvents = WeakHashMap<ManagementEdit, Int>()
internal var ManagementEdit.upload: (suspend (Uri) -> String)?
    get() = editUploads[this]
    set(value) { if (value == null) editUploads.remove(this) else editUploads[this] = value }
internal var ManagementEdit.eventId: Int
    get() = editEvents[this] ?: 0
    set(value) { editEvents[this] = value }

internal fun isCurrentEdit(lifetime: ManagementEdit, navigation: Long, m: InoriModel, access: Long, state: CommunityEventsState) =
    lifetime.current() && navigation == m.navigationRevision && access == m.pollAccessRevision && eventsAccessible(m, state.communityId)

/** A cover upload staged for a retry after the event text was saved. */
internal object EventCoverPayload {
    private var staged: (suspend () -> Unit)? = null

    fun stage(upload: suspend () -> Unit) { staged = upload }

    suspend fun consumeStaged(): Result<Unit> {
        val next = staged ?: return Result.failure(IllegalStateException("No staged cover"))
        staged = null
        return try { Result.success(next()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun fingerprint(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Cannot read image")
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /** Whether the picked image is the staged one, with the same content as when it was staged. */
    suspend fun compare(context: Context, selected: Uri?, staged: Uri?, fingerprint: String?): Result<Boolean> = try {
        Result.success(selected == staged && (fingerprint == null || selected == null || fingerprint(context, selected) == fingerprint))
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
}

/**
 * Saves the draft's text and cover through its cover draft; done is set on success. A failed text
 * save keeps the picked image for the next try; a failed upload after the text was saved is staged
 * for a retry.
 */
internal suspend fun eventSave(
    draft: EventDraft,
    state: CommunityEventsState,
    edit: ManagementEdit,
    token: Long,
    m: InoriModel,
    access: Long,
    image: Uri? = draft.cover.selected,
    firstBody: Boolean = draft.cover.firstBody,
) {
    val cover = draft.cover
    val current = { isCurrentEdit(edit, token, m, access, state) }
    state.done = false
    if (!current() || firstBody && draft.error() != null) return
    state.retrySave = { eventSave(draft, state, edit, token, m, access) }
    val upload: suspend (Uri) -> String = { uploadCoverOrDocument(it, edit.upload, m.application, m, edit, token, access, state) }
    val print = if (firstBody && image != null) runCatching { EventCoverPayload.fingerprint(m.application, image) }.getOrNull() else null
    val saved = cover.submit(state, draft, { eventCoversSupported(m) }, current, upload)
    if (!current()) return
    cover.acknowledged?.let { edit.eventId = it.id() }
    when {
        saved -> state.done = true
        cover.acknowledged == null -> if (image != null) cover.stageRetry(print)
        cover.error == "upload" -> {
            cover.sequence = EventCoverSequence.UploadCover
            EventCoverPayload.stage { check(cover.submit(state, draft, { eventCoversSupported(m) }, current, upload)) { cover.error } }
        }
    }
}

/** Removes the saved event's cover, then runs the text save. A draft of an unsaved event has none. */
internal suspend fun deleteCover(
    draft: EventDraft,
    cover: EventCoverDraft,
    edit: ManagementEdit,
    token: Long,
    m: InoriModel,
    access: Long,
    then: suspend () -> Unit,
) {
    val current = { edit.current() && token == m.navigationRevision && access == m.pollAccessRevision }
    val event = cover.acknowledged ?: draft.original
    if (!current()) return
    if (event == null) {
        cover.reset()
        return then()
    }
    try {
        val result = jo(m.rpc.mutate("communityEvents.setCover", obj("eventId" to event.id(), "expectedRevision" to draft.revision)))
        if (!current()) return
        draft.rebase(result)
        cover.reset()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (current()) cover.failSave(e is RpcFailure && e.code == "FORBIDDEN")
        return
    }
    then()
}

/** Settles a cover review with the local text (keepText) or the server's, then saves again. */
internal suspend fun resolveCover(
    keepText: Boolean,
    cover: EventCoverDraft,
    draft: EventDraft,
    state: CommunityEventsState,
    review: JSONObject,
    edit: ManagementEdit,
    token: Long,
    m: InoriModel,
    access: Long,
) {
    if (!isCurrentEdit(edit, token, m, access, state) || cover.review !== review) return
    cover.acceptReview(draft, keepText)
    state.acknowledgeConflict()
    eventSave(draft, state, edit, token, m, access)
}

/** Reads the event this edit saved back from the server; null when it fails or stopped being current. */
internal suspend fun revealAcknowledged(edit: ManagementEdit, token: Long, m: InoriModel, access: Long): JSONObject? {
    val current = { edit.current() && token == m.navigationRevision && access == m.pollAccessRevision }
    if (!current() || edit.eventId <= 0) return null
    val event = try { jo(m.rpc.query("communityEvents.get", obj("eventId" to edit.eventId))) } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
    return event.takeIf { current() }
}

internal fun loadEventCover(event: JSONObject): Result<JSONObject> =
    event.optJSONObject("cover")?.let { Result.success(it) } ?: Result.failure(UploadFailure(404, "No cover"))

/** Loads the cover image once; gives its URL when it loaded. */
internal suspend fun loadEventCoverImage(context: Context, cover: JSONObject): String? {
    val url = fileUrl(cover) ?: return null
    return url.takeIf { context.imageLoader.execute(ImageRequest.Builder(context).data(url).build()) is SuccessResult }
}

internal fun eventLabel(index: Int, m: InoriModel) = if (index == 0) m.t("较早", "Earlier") else m.t("较晚", "Later")

internal fun ZoneOffset.formatOffset(): String = if (totalSeconds == 0) "+00:00" else id

@Composable
internal fun ChannelLabel(channel: JSONObject) {
    Text(channel.s("name"))
}
