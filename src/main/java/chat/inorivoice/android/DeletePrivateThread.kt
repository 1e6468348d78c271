/*
 * Deletes a private discussion thread only if the open screen still matches the pending delete
 * target, then hands local cleanup to reconcileRemoval. The target pair holds the channel id first
 * and the revision the server is expected to hold second.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deletePrivateThread(
    target: Pair<Int, Int>,
    m: InoriModel,
    surface: MessageCollectionSurface,
    channel: Int,
    detailState: MutableState<JSONObject?>,
    directoryFreshState: MutableState<Boolean>,
    directoryAuthorizationState: MutableState<String>,
    detailAuthorizationState: MutableState<String>,
    detailConflictState: MutableState<Boolean>,
    deleteTargetState: MutableState<Pair<Int, Int>?>,
    accountAtOpen: Long,
    close: () -> Unit,
) {
    // If the view has moved on, the detail is stale or the target was changed or cleared, the
    // function returns without sending anything.
    if (!current(surface, m, channel) ||
        detailStale(
            m,
            detailState,
            directoryFreshState,
            directoryAuthorizationState,
            detailAuthorizationState,
            detailConflictState,
        ) ||
        deleteTargetState.value != target
    ) return
    val detail = detailState.value ?: return
    val thread = detail.optJSONObject("thread") ?: return
    // The loaded thread must be the target's channel, for example 42 and 42, before the delete
    // request is sent.
    if (id(thread, "channelId") != target.first) return
    m.rpc.mutate(
        "threads.deletePrivate",
        obj(
            "channelId" to target.first,
            "expectedRevision" to target.second,
        ),
    )
    reconcileRemoval(m, accountAtOpen, surface, close, target.first, true, true)
}
