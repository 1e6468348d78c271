/*
 * The events dialog's open event: its details and link, interest, the people interested, joining a
 * voice event's channel, and for managers edit and the status actions (each asks for confirmation
 * through onStatus). canCreateEvent tells whether the create button shows.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The create button needs server support for scheduled events and either the create or the manage
 * permission.
 */
internal fun canCreateEvent(m: InoriModel) = scheduledEventsSupported(m) && (m.can("CREATE_EVENTS") || m.can("MANAGE_EVENTS"))

/**
 * Every button is disabled while state.busy is set. Status actions only hand "active", "canceled",
 * "completed" or "delete" to onStatus, which does the confirming and sending.
 */
@Composable
fun EventDetail(
    m: InoriModel,
    event: JSONObject,
    people: Boolean,
    peopleLoaded: Boolean,
    onEdit: () -> Unit,
    onPeople: () -> Unit,
    onStatus: (String) -> Unit,
    onOpen: () -> Unit,
    state: CommunityEventsState,
) {
    // This scope runs the interest toggle and roster paging, which suspend.
    val scope = rememberCoroutineScope()
    val enabled = !state.busy
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        EventDetailsText(m, event)
        EventLinkCopyButton(m, event.id())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Interest can be toggled on scheduled or active events. On any other status the
            // button stays only while the user is still interested, so that interest can be
            // removed.
            if (event.s("status") in setOf("scheduled", "active") || event.optBoolean("interested"))
                OutlinedButton({ scope.launch { toggleInterested(state, event) } }, enabled = enabled) { EventInterestedLabel(event, m) }
            TextButton(onPeople, enabled = enabled) { EventInterestedCount(m, event) }
            // The join button appears only for voice events that report canJoin.
            if (event.s("kind") == "voice" && event.optBoolean("canJoin")) Button(onOpen, enabled = enabled) { Text(m.t("加入语音", "Join voice")) }
        }
        // The management row needs canManage on the event; the edit button also needs
        // state.editable.
        if (event.optBoolean("canManage")) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state.editable) TextButton(onEdit, enabled = enabled) { EditEventLabel(m) }
            // A scheduled event can be started or cancelled, an active one can be ended, and
            // delete is offered in every status.
            if (event.s("status") == "scheduled") {
                TextButton({ onStatus("active") }, enabled = enabled) { StartEventLabel(m) }
                TextButton({ onStatus("canceled") }, enabled = enabled) { CancelEventLabel(m) }
            }
            if (event.s("status") == "active") TextButton({ onStatus("completed") }, enabled = enabled) { EndEventLabel(m) }
            TextButton({ onStatus("delete") }, enabled = enabled, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { DeleteEventLabel(m) }
        }
        // The people panel lists the roster once it is loaded for this event.
        if (people || peopleLoaded) {
            Text(m.t("关注活动的人", "Interested members"), style = MaterialTheme.typography.titleMedium)
            // Until the roster is loaded, only the button that asks for it is shown; the empty
            // message appears only after loading.
            if (!peopleLoaded) TextButton(onPeople, enabled = enabled) { Text(m.t("显示名单", "Show list")) }
            else if (state.roster.isEmpty()) Text(m.t("暂无关注成员", "No interested members"))
            // Each name falls back to "#id" when the user's name is empty.
            state.roster.takeIf { peopleLoaded }?.forEach { Text(m.user(it).s("name").ifEmpty { "#$it" }) }
            // Load more appears while a roster cursor remains; it calls people(true) to fetch the
            // next page.
            if (peopleLoaded && state.rosterCursor != null) TextButton({ scope.launch { state.people(true) } }, enabled = enabled) { Text(m.t("加载更多", "Load more")) }
        }
    }
}
