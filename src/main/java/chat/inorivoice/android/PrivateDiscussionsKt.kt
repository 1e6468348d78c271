/*
 * Runs edits to a private discussion from a message surface and turns their failures into shared
 * Compose state. perform refuses to start while busy or once current reports the surface, model
 * and channel no longer match, launches the action in the given scope, and maps RPC failures to
 * flags, a message and cleared data. update is one such action: it checks detailStale, sends the
 * edit with the loaded revision, then calls refreshDirectory. The MutableState objects are shared,
 * so the flags set by one call decide what the next call does.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns without launching when an action is already running or current(surface, model, channel)
 * is false, so edits never overlap and never run for a surface that has moved on.
 */
internal fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    model: InoriModel,
    channel: Int,
    failed: MutableState<Boolean>,
    detailConflict: MutableState<Boolean>,
    directoryFresh: MutableState<Boolean>,
    failureMessage: MutableState<String>,
    directory: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    action: suspend () -> Unit,
) {
    if (busy.value || !current(surface, model, channel)) {
        return
    }
    // Both flags are set before launch, so a second call that arrives before the coroutine starts
    // is rejected. The previous error flag is cleared at the same time.
    busy.value = true
    failed.value = false
    scope.launch {
        try {
            action()
        } catch (error: CancellationException) {
            // Rethrowing cancellation keeps scope cancellation from showing as a failure; the
            // finally block still clears busy.
            throw error
        } catch (error: Exception) {
            // A failure that arrives after the surface switched to another model or channel is
            // dropped, so its error never appears on the new view.
            if (current(surface, model, channel)) {
                failed.value = true
                // A conflict marks the detail conflicted and the directory stale, so detailStale
                // returns true and update sends nothing until a refresh.
                if (error is RpcFailure && error.code == "CONFLICT") {
                    detailConflict.value = true
                    directoryFresh.value = false
                }
                // Membership errors mean the cached member directory no longer matches the server.
                val membershipChanged = error is RpcFailure && error.message in setOf(
                    "All discussion members must belong to this server. Refresh the member list and try again.",
                    "This member no longer belongs to the server. Refresh the member list and try again.",
                    "One or more members cannot access this channel",
                    "Member cannot access the parent channel",
                )
                if (membershipChanged) {
                    directoryFresh.value = false
                }
                // The first matching branch wins. For example, a CONFLICT failure whose message is
                // also a membership text shows the conflict message, although both branches have
                // already marked the directory stale.
                failureMessage.value = when {
                    error is RpcFailure && error.code == "CONFLICT" -> model.t(
                        "\u8ba8\u8bba\u4e32\u5df2\u5728\u5176\u4ed6\u5730\u65b9\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u7ee7\u7eed\u3002\u672a\u4fdd\u5b58\u7684\u8f93\u5165\u4f1a\u4fdd\u7559\u3002",
                        "This discussion changed elsewhere. Refresh to continue. Your unsaved input will be kept.",
                    )
                    error is RpcFailure && error.code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND") -> model.t(
                        "\u8ba8\u8bba\u5df2\u5220\u9664\u6216\u5f53\u524d\u65e0\u6743\u8bbf\u95ee\uff0c\u8bf7\u5237\u65b0\u5217\u8868\uff1b\u767b\u5f55\u5931\u6548\u65f6\u8bf7\u91cd\u65b0\u767b\u5f55\u3002",
                        "This discussion was removed or is no longer accessible. Refresh the list, or sign in again if your session expired.",
                    )
                    membershipChanged -> model.t(
                        "\u90e8\u5206\u6210\u5458\u5df2\u79bb\u5f00\u670d\u52a1\u5668\u6216\u5931\u53bb\u9891\u9053\u8bbf\u95ee\u6743\u9650\uff0c\u8bf7\u5237\u65b0\u6210\u5458\u5217\u8868\u540e\u91cd\u8bd5\u3002",
                        "Some members left the server or lost channel access. Refresh the member list and try again.",
                    )
                    error is RpcFailure && error.message == "Discussion member limit reached" -> model.t(
                        "\u5df2\u8fbe\u5230\u6210\u5458\u4e0a\u9650\uff0c\u8bf7\u5148\u79fb\u9664\u6210\u5458\u540e\u518d\u6dfb\u52a0\u3002",
                        "Member limit reached. Remove a member before adding another.",
                    )
                    error is RpcFailure && error.message == "This channel has reached its private discussion limit" -> model.t(
                        "\u6b64\u9891\u9053\u7684\u79c1\u5bc6\u8ba8\u8bba\u6570\u91cf\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u5220\u9664\u4e0d\u518d\u9700\u8981\u7684\u8ba8\u8bba\u540e\u91cd\u8bd5\u3002",
                        "This channel has reached its private discussion limit. Delete an unneeded discussion before trying again.",
                    )
                    else -> model.t(
                        "\u8ba8\u8bba\u4e32\u66f4\u6539\u672a\u83b7\u786e\u8ba4\u3002\u5df2\u4fdd\u7559\u8f93\u5165\uff0c\u8bf7\u5237\u65b0\u8ba8\u8bba\u4e32\u6838\u5bf9\u6210\u5458\u548c\u5185\u5bb9\u3002",
                        "The discussion change was not confirmed. Your input is kept. Refresh to check its members and content.",
                    )
                }
                // On access errors both payloads are dropped; with detail null, detailStale
                // returns false and update stops at its own null check.
                if (error is RpcFailure && error.code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND")) {
                    directory.value = null
                    detail.value = null
                }
            }
        } finally {
            // Runs on success, failure and cancellation, so busy never stays set.
            busy.value = false
        }
    }
}

// The loaded detail is stale when the channel's discussion revision moved past it,
// the directory is not fresh, the session changed, or a conflict was reported.
internal fun detailStale(
    model: InoriModel,
    detail: MutableState<JSONObject?>,
    directoryFresh: MutableState<Boolean>,
    detailAuthorization: MutableState<String>,
    directoryAuthorization: MutableState<String>,
    detailConflict: MutableState<Boolean>,
): Boolean {
    // Without a loaded thread there is nothing to compare, so this reports not stale.
    val thread = detail.value?.optJSONObject("thread") ?: return false
    val summary = model.channels
        .firstOrNull { it.id() == thread.id("channelId") }
        ?.optJSONObject("privateDiscussion")
    // A missing channel summary counts as stale. A summary at revision 5 against a thread at
    // revision 4 is stale, while equal revisions pass.
    return summary == null ||
        !directoryFresh.value ||
        detailAuthorization.value != authorization(model) ||
        directoryAuthorization.value != authorization(model) ||
        detailConflict.value ||
        summary.optInt("revision") > thread.optInt("revision")
}

/**
 * Sends the edit only against a detail that is still current, then starts a directory refresh; any
 * exception from the RPC propagates to perform.
 */
internal suspend fun update(
    model: InoriModel,
    detail: MutableState<JSONObject?>,
    directoryFresh: MutableState<Boolean>,
    detailAuthorization: MutableState<String>,
    directoryAuthorization: MutableState<String>,
    detailConflict: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    channel: Int,
    nameDraft: MutableState<String>,
    committedRefresh: MutableState<CommittedRefresh?>,
    directory: MutableState<JSONObject?>,
    selectedMembers: MutableState<Set<Int>>,
    selectionAdjusted: MutableState<Boolean>,
    deleteTarget: MutableState<Pair<Int, Int>?>,
    failed: MutableState<Boolean>,
    failureMessage: MutableState<String>,
    body: JSONObject,
) {
    if (detailStale(model, detail, directoryFresh, detailAuthorization, directoryAuthorization, detailConflict)) {
        return
    }
    val thread = detail.value?.optJSONObject("thread") ?: return
    val id = thread.id("channelId")
    model.rpc.mutate(
        "threads.updatePrivate",
        body.put("channelId", id).put("expectedRevision", thread.optInt("revision")),
    )
    // The edit is already committed here; only the follow-up refresh is skipped when the surface
    // moved on.
    if (!current(surface, model, channel)) {
        return
    }
    // The third flag is true only when this body carried no name while hasNameDraft reports a name
    // draft.
    committedRefresh.value = CommittedRefresh(id, false, !body.has("name") && hasNameDraft(detail, nameDraft))
    PrivateDiscussions.refreshDirectory(
        model, committedRefresh, surface, channel, directoryFresh, directoryAuthorization, directory,
        selectedMembers, selectionAdjusted, detail, detailAuthorization, detailConflict, nameDraft,
        deleteTarget, failed, failureMessage,
    )
}
