/*
 * Rechecks that the request is still current, writes a delete or setStatus payload carrying the
 * expected revision through the state, then closes the confirmation on success or flags failure.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

// Sends the requested status change (or deletion) and always clears the pending flag afterwards.
internal suspend fun confirmEventStatus(
    request: EventStatusRequest,
    state: CommunityEventsState,
    account: Long,
    m: InoriModel,
    navigation: Long,
    access: Long,
    community: Int,
    confirm: MutableState<EventStatusRequest?>,
    statusFailed: MutableState<Boolean>,
    statusPending: MutableState<Boolean>,
) {
    try {
        if (!isCurrentRequest(request, account, m, navigation, access, community, state, confirm)) return
        val action = request.action
        val payload = obj(
            "eventId" to request.eventId,
            "expectedRevision" to request.revision,
        )
        if (action != "delete") payload.put("status", action)
        val done = state.write(if (action == "delete") "delete" else "setStatus", payload)
        // Identity check: if the confirmation was replaced or dismissed during the write, the
        // dialog is left untouched, and failure is flagged only while the request is still
        // current.
        if (confirm.value === request) {
            if (done) confirm.value = null else statusFailed.value = isCurrentRequest(request, account, m, navigation, access, community, state, confirm)
        }
    } finally {
        statusPending.value = false
    }
}
