/*
 * Items of the list-based events sheet (CommunityEventsSheetColumn): its header, view chips,
 * search label and clear icon, event and roster rows, load-more for events, the close icon, and
 * the status request and its currency check shared by the action buttons and the confirmation.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun CloseButtonIcon(model: InoriModel) {
    Icon(InoriIcons.close, model.t("关闭", "Close"))
}

@Composable
internal fun LazyItemScope.CommunityEventsHeader(
    model: InoriModel,
    state: CommunityEventsState,
    peopleState: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    eventQueryState: MutableState<String>,
    matchingRows: List<JSONObject>,
    scope: CoroutineScope,
    community: Int,
) {
    with(CommunityEventsItemContent(model, state, peopleState, focusManager, keyboard, eventQueryState, matchingRows, scope, community)) { Content() }
}

/** Switches the view and loads its first page. */
@Composable
internal fun FlowRowScope.EventTypeChips(model: InoriModel, state: CommunityEventsState, scope: CoroutineScope) {
    listOf("upcoming" to model.t("计划", "Upcoming"), "all" to model.t("全部", "All"), "past" to model.t("过去", "Past"),
        "mine" to model.t("我参与的", "Interested"), "notifications" to model.t("通知", "Updates")).forEach { (view, label) ->
        FilterChip(state.view == view, { state.changeView(view); scope.launch { state.load() } }, { Text(label) })
    }
}

@Composable
internal fun SearchLabel(model: InoriModel) {
    Text(model.t("搜索活动", "Search events"))
}

@Composable
internal fun SearchTrailingIcon(eventQuery: MutableState<String>, model: InoriModel) {
    if (eventQuery.value.isNotEmpty()) IconButton({ eventQuery.value = "" }) { Icon(InoriIcons.clear, model.t("清空搜索", "Clear search")) }
}

@Composable
internal fun RowScope.FooterButtonLabel(model: InoriModel) {
    Text(model.t("返回活动列表", "Back to events"))
}

/** One listed event (or the event of an update); a tap opens it. */
@Composable
internal fun LazyItemScope.MatchingEventRow(row: JSONObject, state: CommunityEventsState, scope: CoroutineScope, model: InoriModel) {
    val event = if (state.view == "notifications") row.optJSONObject("event") ?: return else row
    Column(Modifier.fillMaxWidth().clickable(onClick = OpenEventClickAction(scope, state, event))) {
        if (state.view == "notifications" && row.optLong("readAt") == 0L)
            Text(model.t("未读", "Unread"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        EventDetailsText(model, event)
    }
}

@Composable
internal fun RosterRow(member: Int, model: InoriModel) {
    Text(model.user(member).s("name").ifEmpty { "#$member" })
}

@Composable
internal fun EventsLoadMore(state: CommunityEventsState, scope: CoroutineScope, model: InoriModel) {
    TextButton({ scope.launch { state.load(more = true) } }, enabled = !state.busy) { Text(model.t("加载更多活动", "Load more events")) }
}

/** Asks for confirmation of a status action (or delete) on the event at its current revision. */
internal fun communityEventsSheetRequestStatus(statusFailed: MutableState<Boolean>, confirm: MutableState<EventStatusRequest?>, event: JSONObject, action: String) {
    statusFailed.value = false
    confirm.value = EventStatusRequest(event.id(), event.id("revision"), action)
}

/** The request is still the shown one, for the same account, screen and access, on the same event revision. */
internal fun isCurrentRequest(
    request: EventStatusRequest,
    account: Long,
    m: InoriModel,
    navigation: Long,
    access: Long,
    community: Int,
    state: CommunityEventsState,
    confirm: MutableState<EventStatusRequest?>,
) = confirm.value === request && account == m.accountGeneration && navigation == m.navigationRevision &&
    access == m.pollAccessRevision && eventsAccessible(m, community) &&
    state.selected?.let { it.id() == request.eventId && it.id("revision") == request.revision && it.optBoolean("canManage") } == true
