/*
 * Wraps the event action buttons in a FlowRow for one lazy list item, spacing them 8 dp apart so
 * they wrap onto a new line when space runs out. Every argument passes unchanged to
 * EventActionButtons.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
fun LazyItemScope.EventActionsItem(
    state: CommunityEventsState,
    draftState: MutableState<EventDraft?>,
    event: JSONObject,
    statusFailedState: MutableState<Boolean>,
    confirmState: MutableState<EventStatusRequest?>,
    m: InoriModel
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EventActionButtons(state, draftState, event, statusFailedState, confirmState, m)
    }
}
