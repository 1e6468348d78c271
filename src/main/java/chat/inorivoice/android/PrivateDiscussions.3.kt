/*
 * Loads one private discussion's detail over RPC and writes it into shared Compose state, dropping
 * the result if the surface or the signed-in authorization changed while the query was suspended.
 * inspectDirectoryEntry wraps openDetail. When the discussion is forbidden or not found, it calls
 * removeUnavailableDiscussion, which clears the matching detail, prunes the cached thread list and
 * posts a localized notice.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun openDetail(
    model: InoriModel,
    surface: MessageCollectionSurface,
    authorizationGeneration: Int,
    detailAuthorization: MutableState<String>,
    detailHighlightedMessage: MutableState<Pair<Int, Int>?>,
    detailLoading: MutableState<Boolean>,
    detailState: MutableState<JSONObject?>,
    listState: MutableState<JSONObject?>,
    detailDisplayTitle: MutableState<String>,
    channelId: Int,
    preserveTitle: Boolean = false
) {
    // Captured before the suspending query so that an account switch during the request can be
    // detected when it returns.
    val authorizationAtRequest = authorization(model)
    val data = jo(model.rpc.query("threads.getPrivate", obj("channelId" to channelId)))
    // Drop the response if the surface or the signed-in account changed while it was loading.
    if (!current(surface, model, authorizationGeneration) || authorizationAtRequest != authorization(model)) return
    detailAuthorization.value = authorizationAtRequest
    detailHighlightedMessage.value = null
    detailLoading.value = false
    detailState.value = data
    if (!preserveTitle) {
        // Uses the channel name from the response, otherwise title(model, listState, channelId);
        // preserveTitle leaves the current title untouched.
        detailDisplayTitle.value = data.optJSONObject("channel")?.s("name") ?: title(model, listState, channelId)
    }
}

internal suspend fun inspectDirectoryEntry(
    model: InoriModel,
    surface: MessageCollectionSurface,
    authorizationGeneration: Int,
    detailAuthorization: MutableState<String>,
    detailHighlightedMessage: MutableState<Pair<Int, Int>?>,
    detailLoading: MutableState<Boolean>,
    detailState: MutableState<JSONObject?>,
    listState: MutableState<JSONObject?>,
    detailDisplayTitle: MutableState<String>,
    detailDeleted: MutableState<Boolean>,
    accountInvalidationMessage: MutableState<String>,
    channelId: Int
) {
    // Captured separately because the stale check must also run on the failure path, which
    // openDetail never reaches.
    val authorizationAtRequest = authorization(model)
    try {
        openDetail(model, surface, authorizationGeneration, detailAuthorization, detailHighlightedMessage, detailLoading, detailState, listState, detailDisplayTitle, channelId)
    } catch (error: RpcFailure) {
        // Stale failures are swallowed, so an old request cannot prune state that now belongs to
        // another account or surface.
        if (!current(surface, model, authorizationGeneration) || authorizationAtRequest != authorization(model)) return
        // Only these two codes mean the discussion is gone; any other RPC failure propagates to
        // the caller.
        if (error.code != "FORBIDDEN" && error.code != "NOT_FOUND") throw error
        removeUnavailableDiscussion(model, detailState, detailHighlightedMessage, listState, detailDeleted, accountInvalidationMessage, channelId)
    }
}

internal fun removeUnavailableDiscussion(
    model: InoriModel,
    detailState: MutableState<JSONObject?>,
    detailHighlightedMessage: MutableState<Pair<Int, Int>?>,
    listState: MutableState<JSONObject?>,
    detailDeleted: MutableState<Boolean>,
    accountInvalidationMessage: MutableState<String>,
    channelId: Int
) {
    // Clears the detail only when it shows this channel, so a different open discussion survives.
    if (detailState.value?.optJSONObject("thread")?.id("channelId") == channelId) {
        detailState.value = null
        detailHighlightedMessage.value = null
    }
    // Rebuilds a copy instead of mutating the held object, so the state receives a new value. For
    // example, threads for channels 3, 5 and 7 with channelId 5 leave 3 and 7. A null list stays
    // null.
    val visibleThreads = listState.value?.let { JSONObject(it.toString()).put("threads", JSONArray(it.rows("threads").filterNot { thread -> thread.optJSONObject("channel")?.id() == channelId })) }
    listState.value = visibleThreads
    // Set even when the channel appeared in neither the list nor the detail.
    detailDeleted.value = true
    accountInvalidationMessage.value = model.t("讨论已删除或无法访问。", "The discussion was deleted or is no longer accessible.")
}
