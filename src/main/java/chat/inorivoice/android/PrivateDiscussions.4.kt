/*
 * Reloads a channel's private discussion directory in stages, each guarded by current(surface,
 * model, channelId), so a refresh outdated by navigation or an authorization change stops without
 * touching state. It refreshes the model structure, loads the list, then reopens either the
 * discussion named by a pending CommittedRefresh or the thread already shown. Results go only
 * through the caller's MutableState holders. While a committed change is pending, failures become
 * a saved-but-refresh-needed status message instead of propagating.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.Pair
import org.json.JSONObject

object PrivateDiscussions {

    /**
     * Refreshes the private discussion directory, then reopens either the discussion that a pending
     * committed change points to or the discussion detail that is currently shown.
     */
    internal suspend fun refreshDirectory(
        model: InoriModel,
        pendingDirectoryRefresh: MutableState<CommittedRefresh?>,
        surface: MessageCollectionSurface,
        channelId: Int,
        directoryLoading: MutableState<Boolean>,
        directoryAuthorization: MutableState<String>,
        listResponse: MutableState<JSONObject?>,
        discussionIds: MutableState<Set<Int>>,
        threadTurnsAvailable: MutableState<Boolean>,
        detailResponse: MutableState<JSONObject?>,
        selectedDiscussion: MutableState<String>,
        detailLoading: MutableState<Boolean>,
        nameDraft: MutableState<String>,
        discussionListScroll: MutableState<Pair<Int, Int>?>,
        showSuccess: MutableState<Boolean>,
        statusMessage: MutableState<String>
    ) {
        // Declared outside the try so the generic catch can see whether a committed change was
        // pending when this refresh began.
        var committedRefresh: CommittedRefresh? = null
        try {
            committedRefresh = pendingDirectoryRefresh.value
            var structureChanged = refreshStructureApplied(model) {
                current(surface, model, channelId)
            }
            val committed = committedRefresh
            if (!structureChanged && committed != null && current(surface, model, channelId)) {
                // Retry once while a committed change is pending.
                structureChanged = refreshStructureApplied(model) {
                    current(surface, model, channelId)
                }
            }
            // A superseded refresh returns quietly; the check below fires only for a current
            // refresh, and its IllegalStateException reaches the outer handler.
            if (!current(surface, model, channelId)) return
            check(structureChanged) { "Discussion structure refresh was superseded" }
            load(
                model, channelId, directoryLoading, surface, directoryAuthorization,
                listResponse, discussionIds, threadTurnsAvailable, detailResponse,
                selectedDiscussion, detailLoading, nameDraft
            )
            if (!current(surface, model, channelId)) return
            // After load, the directory must still be marked loading under the model's present
            // authorization; otherwise a newer load replaced it.
            check(
                directoryLoading.value &&
                    directoryAuthorization.value == authorization(model)
            ) { "Discussion directory was superseded" }
            // Captured so later checks detect an authorization change during openDetail.
            val selectedAuthorization = directoryAuthorization.value
            if (committed != null) {
                try {
                    openDetail(
                        model, surface, channelId, selectedDiscussion, discussionListScroll,
                        detailLoading, detailResponse, listResponse, nameDraft,
                        committed.id, committed.preserveName
                    )
                } catch (error: RpcFailure) {
                    // Only a current refresh under the same authorization treats FORBIDDEN or
                    // NOT_FOUND as the discussion being gone: the pending change is dropped and
                    // the entry removed instead of reporting a save.
                    if (current(surface, model, channelId) &&
                        selectedAuthorization == authorization(model) &&
                        (error.code == "FORBIDDEN" || error.code == "NOT_FOUND")
                    ) {
                        pendingDirectoryRefresh.value = null
                        removeUnavailableDiscussion(
                            model, detailResponse, discussionListScroll,
                            listResponse, showSuccess, statusMessage, committed.id
                        )
                        if (committed.created) {
                            statusMessage.value = model.t(
                                "新建讨论已删除或无法访问。",
                                "The new discussion was deleted or is no longer accessible."
                            )
                        }
                        return
                    }
                    // Any other failure leaves the pending change set.
                    throw error
                }
                val detailIsCurrent = current(surface, model, channelId) &&
                    selectedAuthorization == authorization(model) &&
                    selectedDiscussion.value == selectedAuthorization
                val detailThread = detailResponse.value?.optJSONObject("thread")
                // Pending is cleared only when the opened thread's channelId equals committed.id,
                // e.g. both 42.
                if (detailIsCurrent && detailThread != null && id(detailThread, "channelId") == committed.id) {
                    pendingDirectoryRefresh.value = null
                } else {
                    // A still-current refresh with a mismatched detail fails this check and
                    // reaches the outer handler; pendingDirectoryRefresh stays set either way.
                    check(!current(surface, model, channelId)) {
                        "Created discussion detail was superseded"
                    }
                }
                return
            }
            // Without a pending change, the detail on screen is reopened by its thread channelId,
            // keeping the name draft when hasNameDraft reports one.
            val detailContext = detailResponse.value?.optJSONObject("thread")
            if (detailContext != null) {
                openDetail(
                    model, surface, channelId, selectedDiscussion, discussionListScroll,
                    detailLoading, detailResponse, listResponse, nameDraft,
                    id(detailContext, "channelId"), hasNameDraft(detailResponse, nameDraft)
                )
            }
        } catch (error: CancellationException) {
            // Must precede the generic catch, which would otherwise turn cancellation into a
            // status message.
            throw error
        } catch (error: Exception) {
            // Without a committed change there is nothing saved to report, so the error
            // propagates.
            val committed = committedRefresh ?: throw error
            if (current(surface, model, channelId)) {
                directoryLoading.value = false
                showSuccess.value = true
                // showSuccess is set because the committed change itself succeeded; only reopening
                // it failed.
                statusMessage.value = if (committed.created) {
                    model.t(
                        "讨论已创建，请刷新列表后打开。",
                        "The discussion was created. Refresh the list to open it."
                    )
                } else {
                    model.t(
                        "更改已保存，请刷新列表查看最新讨论。",
                        "Changes were saved. Refresh the list to see the latest discussion."
                    )
                }
            }
        }
    }
}
