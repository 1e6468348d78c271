/*
 * Guards per-message actions in the open channel's message list: refreshing a message's
 * attachments and fetching an inline translation. Attachment refreshes share a Compose-state set
 * of message ids so one message is never refreshed twice at once, and recovery uses a caller-owned
 * id set so it runs at most once per message. Translations live in a snapshot map keyed by message
 * id. Each launched request re-checks, before and after its fetch, that it is still the map's
 * entry, the context revision is unchanged and the message text is the same. Acting on the active
 * message clears it.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// True while the surface is live and the message still belongs to the open channel's list.
internal fun currentMessage(surface: MessageCollectionSurface, model: InoriModel, message: JSONObject): Boolean {
    if (!surface.current() || id(message, "channelId") != model.channel) return false
    return model.messages.any { id(it) == id(message) }
}

internal suspend fun refreshCurrentAttachments(
    model: InoriModel,
    surface: MessageCollectionSurface,
    refreshingAttachmentsState: MutableState<Set<Int>>,
    message: JSONObject
) {
    var refreshingAttachments by refreshingAttachmentsState
    val messageId = id(message)
    // The id is checked and added before the suspending call, so a second call for the same
    // message returns here until the first one finishes.
    if (!currentMessage(surface, model, message) || refreshingAttachments.contains(messageId)) return
    refreshingAttachments += messageId
    try {
        // surface::current is passed as a callback so the model can check liveness while the
        // refresh runs.
        model.refreshVisibleMessageAttachments(messageId, id(message, "channelId"), surface::current)
    } finally {
        // The id is removed only while the surface is current; otherwise it stays in the set.
        if (surface.current()) refreshingAttachments -= messageId
    }
}

internal fun refreshAttachments(
    model: InoriModel,
    surface: MessageCollectionSurface,
    refreshingAttachmentsState: MutableState<Set<Int>>,
    activeMessageState: MutableState<JSONObject?>,
    message: JSONObject,
    clearMessage: Boolean = true
) {
    val refreshingAttachments by refreshingAttachmentsState
    var activeMessage by activeMessageState
    if (!currentMessage(surface, model, message) || refreshingAttachments.contains(id(message))) return
    // Recovery passes false, so the active message state is left untouched.
    if (clearMessage) activeMessage = null
    model.run(model.t("刷新消息附件", "Refresh message attachments")) {
        refreshCurrentAttachments(model, surface, refreshingAttachmentsState, message)
    }
}

internal fun recoverAttachment(
    attachmentRecoveryIds: MutableSet<Int>,
    surface: MessageCollectionSurface,
    model: InoriModel,
    refreshingAttachmentsState: MutableState<Set<Int>>,
    activeMessageState: MutableState<JSONObject?>,
    message: JSONObject,
    data: JSONObject
) {
    val refreshingAttachments by refreshingAttachmentsState
    // Recovery needs a non-blank _accessToken in the attachment data.
    if (!currentMessage(surface, model, message) || s(data, "_accessToken").isBlank()) return
    if (refreshingAttachments.contains(id(message))) return
    // add returns false for an id already present, so each message gets at most one recovery
    // refresh for the lifetime of this set, even if that refresh fails.
    if (attachmentRecoveryIds.add(id(message))) {
        refreshAttachments(model, surface, refreshingAttachmentsState, activeMessageState, message, clearMessage = false)
    }
}

// True while this request is still the one stored for the message in the same context revision.
private fun ownsRequest(
    surface: MessageCollectionSurface,
    revision: Long,
    model: InoriModel,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    messageId: Int,
    request: InlineMessageTranslation
): Boolean = surface.current() && revision == model.messageContextRevision && translations[messageId] === request

// True while the request is still owned and the message still shows the same translatable text.
internal fun requestTranslationCurrent(
    message: JSONObject,
    model: InoriModel,
    source: String,
    surface: MessageCollectionSurface,
    revision: Long,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    messageId: Int,
    request: InlineMessageTranslation
): Boolean = ownsRequest(surface, revision, model, translations, messageId, request) &&
    id(message, "channelId") == model.channel &&
    model.canSafelyTranslate(source) &&
    model.messages.any { id(it) == messageId && s(it, "content") == source }

internal fun requestTranslation(
    model: InoriModel,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    scope: CoroutineScope,
    surface: MessageCollectionSurface,
    activeMessageState: MutableState<JSONObject?>,
    message: JSONObject,
    target: String
) {
    var activeMessage by activeMessageState
    if (!currentMessage(surface, model, message)) return
    val messageId = id(message)
    val content = s(message, "content")
    // Untranslatable text sets model.error and stores no request.
    if (!model.canSafelyTranslate(content)) {
        activeMessage = null
        model.error = model.unsupportedTranslationText()
        return
    }
    val existing = translations[messageId]
    activeMessage = null
    // Reuses a request for the same content and target that is still loading or already has text.
    // A failed request, or one for other text or another target, is replaced.
    if (existing != null && existing.source == content && existing.target == target &&
        (existing.loading || existing.text != null)
    ) return
    // Captured so a later change of message context makes this request stale.
    val revision = model.messageContextRevision
    val request = InlineMessageTranslation(content, target)
    translations[messageId] = request
    // The map already points to the new request, so the old job's ownership checks fail once it
    // runs again.
    request.job = scope.launch {
        try {
            val text = model.fetchMessageTranslation(messageId, content, target) {
                requestTranslationCurrent(message, model, content, surface, revision, translations, messageId, request)
            }
            if (requestTranslationCurrent(message, model, content, surface, revision, translations, messageId, request)) {
                request.text = text
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not recorded as a failed translation.
            throw error
        } catch (exception: Exception) {
            if (requestTranslationCurrent(message, model, content, surface, revision, translations, messageId, request)) {
                request.failed = true
            }
        } finally {
            // Only the owning request clears loading, so a replaced request never touches the
            // entry that superseded it.
            if (ownsRequest(surface, revision, model, translations, messageId, request)) request.loading = false
        }
    }
    // The old job is cancelled only after the new request is stored, so its finally block sees it
    // no longer owns the entry.
    existing?.job?.cancel()
}
