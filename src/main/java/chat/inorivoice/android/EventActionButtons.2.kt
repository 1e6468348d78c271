/*
 * Lays out the action buttons for one event, choosing which ones appear from the editable flag and
 * the event's status field. Edit fills draftState with a copy of the event. Start, cancel, end and
 * delete all call communityEventsSheetRequestStatus with statusFailedState, confirmState and a
 * target status string. Every button is disabled while state.busy is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

@Composable
fun FlowRowScope.EventActionButtons(
    state: CommunityEventsState,
    draftState: MutableState<EventDraft?>,
    event: JSONObject,
    statusFailedState: MutableState<Boolean>,
    confirmState: MutableState<EventStatusRequest?>,
    m: InoriModel
) {
    if (state.editable) {
        val enabled = !state.busy
        // The event is rebuilt from its JSON text, so the draft edits its own JSONObject and not
        // the one shown in the list. Keying remember on draftState and event makes a new lambda
        // only when either of them changes.
        val onEdit = remember(draftState, event) {
            { draftState.value = EventDraft(JSONObject(event.toString())) }
        }
        TextButton(onClick = onEdit, enabled = enabled) { EditEventLabel(m) }
    }
    // A scheduled event offers start (target "active") and cancel (target "canceled"). Other
    // statuses show neither button.
    if (s(event, "status") == "scheduled") {
        val enabled = !state.busy
        val onActivate = remember(statusFailedState, confirmState, event) {
            { communityEventsSheetRequestStatus(statusFailedState, confirmState, event, "active") }
        }
        TextButton(onClick = onActivate, enabled = enabled) { StartEventLabel(m) }
        val onCancel = remember(statusFailedState, confirmState, event) {
            { communityEventsSheetRequestStatus(statusFailedState, confirmState, event, "canceled") }
        }
        TextButton(onClick = onCancel, enabled = enabled) { CancelEventLabel(m) }
    }
    // Only an active event can be ended, with the target "completed".
    if (s(event, "status") == "active") {
        val enabled = !state.busy
        val onComplete = remember(statusFailedState, confirmState, event) {
            { communityEventsSheetRequestStatus(statusFailedState, confirmState, event, "completed") }
        }
        TextButton(onClick = onComplete, enabled = enabled) { EndEventLabel(m) }
    }
    val enabled = !state.busy
    val colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
    // Delete appears for every status and uses the same request path, with "delete" as the target.
    // The error color sets it apart.
    val onDelete = remember(statusFailedState, confirmState, event) {
        { communityEventsSheetRequestStatus(statusFailedState, confirmState, event, "delete") }
    }
    TextButton(onClick = onDelete, enabled = enabled, colors = colors) {
        DeleteEventLabel(m)
    }
}
