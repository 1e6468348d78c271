/*
 * Renders one community event's actions inside a lazy list item: interest and people buttons in a
 * wrapping row, a note, then join-voice and mark-read buttons that appear only in some cases.
 * Every button is disabled while state.busy is set, and suspending calls run in the given scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.CommunityEventItem(m: InoriModel, event: JSONObject, state: CommunityEventsState, join: MutableState<JSONObject?>, scope: CoroutineScope, people: MutableState<Boolean>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The interest button shows for a "scheduled" or "active" status, and also for any other
        // status when the event is already marked interested.
        if (s(event, "status") in setOf("scheduled", "active") || event.optBoolean("interested")) OutlinedButton({ scope.launch { toggleInterested(state, event) } }, enabled = !state.busy) { EventInterestedLabel(event, m) }
        // people is set before the coroutine starts, so it is already true while openEventSheet
        // runs.
        TextButton({ people.value = true; scope.launch { loadInterestedPeople(state) } }, enabled = !state.busy) { EventInterestedCount(m, event) }
    }
    Text(m.t("关注只接收活动开始通知，不会自动加入语音。", "Interest only enables a start notification; it never joins voice automatically."), style = MaterialTheme.typography.bodySmall)
    if (s(event, "kind") == "voice" && event.optBoolean("canJoin")) {
        // If no channel's id matches the event's channelId, join.value becomes null.
        Button({ val channel = m.channels.firstOrNull { it.id() == event.id("channelId") }; join.value = channel }, enabled = !state.busy) { Text(m.t("加入语音", "Join voice")) }
    }
    // optLong gives 0 when readAt is absent, so a row without readAt counts as unread and shows
    // the button.
    if (state.view == "notifications" && state.rows.any { row -> val notifiedEvent = row.optJSONObject("event"); notifiedEvent != null && notifiedEvent.id() == event.id() && row.optLong("readAt") == 0L }) {
        TextButton({ scope.launch { state.write("readNotification", obj("eventId" to event.id())) } }, enabled = !state.busy) { Text(m.t("标为已读", "Mark read")) }
    }
}
