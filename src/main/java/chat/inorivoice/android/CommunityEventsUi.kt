/*
 * Shows a community's scheduled events: an entry row with an unread-updates count, a dialog that
 * lists, filters, opens, creates and edits events, and a confirmation for changing an event's
 * status. Each composable records the account generation, community, poll-access revision and, for
 * the dialog, navigation revision when it is composed, and compares them with the live model
 * before applying any async result. The dialog's state object is created with a validity callback
 * built from those same values and is closed when they change. Reloads are triggered by a
 * per-community change marker and by the connection flag, and they wait until any running load or
 * cover upload has finished.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Renders nothing unless events are accessible; otherwise shows a row that opens the events dialog
 * and fetches the unread count in the background.
 */
@Composable
fun CommunityEventsEntry(m: InoriModel) {
    if (!eventsAccessible(m)) return
    val account = m.accountGeneration; val community = m.community; val access = m.pollAccessRevision
    // The open flag resets when the account or community changes, and the count also resets when
    // the access revision changes, so values never carry over from one context to another.
    var open by remember(account, community) { mutableStateOf(false) }
    var unread by remember(account, community, access) { mutableIntStateOf(0) }
    // Re-runs when the community's change marker or the connection flag changes. The query asks
    // for one notification only because just the unreadCount field is read.
    LaunchedEffect(account, community, access, m.communityEventChanges[community], m.connectionOnline) {
        try {
            val response = m.rpc.query("communityEvents.notifications", obj("communityId" to community, "limit" to 1))
            // The captured values are compared with the live model after the await, so a response
            // that arrives after the user switches account or community is dropped. A negative
            // count such as -3 is clamped to 0.
            if (account == m.accountGeneration && community == m.community && access == m.pollAccessRevision && eventsAccessible(m))
                unread = jo(response).optInt("unreadCount").coerceAtLeast(0)
        } catch (error: CancellationException) { throw error } catch (_: Exception) { unread = 0 }
    }
    // With 3 unread the label gets " · 3" appended; with 0 there is no suffix.
    ActionRow(InoriIcons.calendar, m.t("计划活动", "Scheduled events") + if (unread > 0) " · $unread" else "") { open = true }
    if (open) CommunityEventsSheet(m) { open = false }
}

/**
 * Any status other than active, completed or canceled, blank included, is shown as scheduled.
 */
fun eventStatusLabel(m: InoriModel, status: String) = when (status) {
    "active" -> m.t("正在进行", "Live"); "completed" -> m.t("已结束", "Completed")
    "canceled" -> m.t("已取消", "Canceled"); else -> m.t("即将开始", "Scheduled")
}

/**
 * Formats startsAt in the event's own zone, or in the device zone when local is true. A blank or
 * invalid zone id makes ZoneId.of throw, and runCatching turns that into an empty string. For
 * example, startsAt 0 with zone "UTC" gives "1970-01-01 00:00 UTC".
 */
fun eventTimeLabel(event: JSONObject, local: Boolean = false) = runCatching {
    val zone = if (local) ZoneId.systemDefault() else ZoneId.of(event.s("timeZone"))
    Instant.ofEpochMilli(event.optLong("startsAt")).atZone(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z"))
}.getOrDefault("")

@androidx.compose.runtime.Composable
fun EventDetailsText(m: InoriModel, event: JSONObject) {
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EventCoverImage(m, event.optJSONObject("cover"))
        Text(event.s("title"), style = MaterialTheme.typography.titleMedium)
        Text("${eventStatusLabel(m, event.s("status"))} · ${eventTimeLabel(event)}", style = MaterialTheme.typography.bodyMedium)
        // The local-time line appears only when the zone id strings differ. An event in
        // "Asia/Shanghai" viewed on a device set to "Europe/Berlin" shows both lines, but "UTC"
        // and "Etc/UTC" also count as different.
        if (event.s("timeZone") != ZoneId.systemDefault().id)
            Text("${m.t("本地时间", "Your local time")} · ${eventTimeLabel(event, true)}", style = MaterialTheme.typography.bodySmall)
        // A missing or zero endsAt makes optLong return 0, so no end line is drawn.
        if (event.optLong("endsAt") > 0)
            Text(m.t("结束","Ends") + " · " + runCatching { Instant.ofEpochMilli(event.optLong("endsAt")).atZone(ZoneId.of(event.s("timeZone"))).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z")) }.getOrDefault(""), style = MaterialTheme.typography.bodySmall)
        // Voice events name the channel whose id matches channelId among the model's channels, and
        // fall back to an unavailable label if none matches. All other kinds show the location
        // text.
        val destination = if (event.s("kind") == "voice")
            m.t("语音频道", "Voice channel") + " · " + (m.channels.firstOrNull { it.id() == event.id("channelId") }?.let { it.s("name") } ?: m.t("频道不可见", "Channel unavailable"))
        else event.s("location")
        Text(destination)
        event.s("description").takeIf { it.isNotBlank() }?.let { Text(it) }
    }
}

/**
 * Event dialog; when initialState is given it is used as is, and initialView is applied only to a
 * state built here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityEventsSheet(m: InoriModel, initialView: String = "upcoming", initialState: CommunityEventsState? = null, upload: (suspend (Uri) -> String)? = null, community: Int = m.community, close: () -> Unit) {
    if (!eventsAccessible(m, community)) return
    val account = m.accountGeneration; val access = m.pollAccessRevision; val activeNavigation = m.navigationRevision
    // The state is rebuilt whenever the account, community, access or navigation revision changes.
    // Its validity callback compares those captured values with the live model, and RPC queries
    // and mutations are passed in as lambdas.
    val state = initialState ?: remember(account, community, access, activeNavigation) { CommunityEventsState(community, { m.accountGeneration == account && m.navigationRevision == activeNavigation && m.pollAccessRevision == access && eventsAccessible(m, community) }, { method, params -> m.rpc.query(method, params) }, { method, params -> m.rpc.mutate(method, params) }).also { it.changeView(initialView) } }
    val scope = rememberCoroutineScope(); val selected = state.selected; val view = state.view
    // The search text clears when the view or state changes, while the draft, people panel and
    // status request live as long as the state.
    var query by remember(state, view) { mutableStateOf("") }; var draft by remember(state) { mutableStateOf<EventDraft?>(null) }
    var people by remember(state) { mutableStateOf(false) }; var status by remember(state) { mutableStateOf<EventStatusRequest?>(null) }; var statusBusy by remember(state) { mutableStateOf(false) }; var statusFailed by remember(state) { mutableStateOf(false) }; var voiceConfirm by remember(state) { mutableStateOf<JSONObject?>(null) }
    // Captures the event's revision together with its id so the confirmation can later tell
    // whether the event changed underneath it.
    fun requestStatus(event: JSONObject, action: String) { statusFailed = false; status = EventStatusRequest(event.id(), event.id("revision"), action) }
    val focusManager = LocalFocusManager.current; val keyboard = LocalSoftwareKeyboardController.current
    // Notification rows carry their event under "event", and rows without one are dropped. The
    // search is trimmed and case-insensitive over title, description and location, so "  jazz "
    // matches "Jazz Night".
    val shown = state.rows.filter { row -> val e = if (state.view == "notifications") row.optJSONObject("event") else row; e != null && (query.isBlank() || ("${e.s("title")} ${e.s("description")} ${e.s("location")}").contains(query.trim(), true)) }
    val change = m.communityEventChanges[community]; val connectedAgain = m.connectionOnline
    // Closes the state when it is replaced or when the dialog leaves composition.
    DisposableEffect(state, account, community, access) { onDispose { state.close() } }
    LaunchedEffect(state, change, connectedAgain) {
        // Short debounce, then wait until no load or cover upload is running before reloading.
        kotlinx.coroutines.delay(120)
        while (state.busy || draft?.cover?.busy == true) kotlinx.coroutines.delay(50)
        // Remembers the open event's id before the reload so that it, and its people list if that
        // panel is open, can be fetched again afterwards.
        val currentSelected = state.selected?.id()
        state.load(); currentSelected?.let { state.open(it); if (people && state.selected != null) state.people() }
    }
    // Dismissing is ignored while a load or cover upload is running.
    FixedSurfaceDialog({ if (!state.busy && draft?.cover?.busy != true) close() }) { Column(Modifier.imePadding().fillMaxWidth(.9f).heightIn(max=660.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back unwinds one layer at a time. It discards the draft only when there is no cover
            // or the cover is not busy (busy?.not() != false), and otherwise closes the people
            // panel, leaves the open event, or closes the dialog.
            IconButton(onClick = {
                if (draft != null) { if (draft?.cover?.busy?.not() != false) draft = null }
                else if (people) people = false else if (selected != null) state.back() else close()
            }) { Icon(InoriIcons.back,null) }
            Text(if (draft != null) m.t("活动管理","Event management") else m.t("计划活动","Scheduled events"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (selected?.optBoolean("canManage") == true) IconButton({people = !people}){ Icon(InoriIcons.groups,m.t("锁定名单","Fixed list")) }
            // Creating switches the list to the manage view before a fresh draft is made.
            if(canCreateEvent(m) && draft==null) IconButton({state.changeView("manage"); draft = EventDraft().also { it.prepare(m) }}){Icon(InoriIcons.add,m.t("创建活动","Create event"))}
        }
        // The editor leaves through back, after discarding or once its save is done.
        if (draft != null && canCreateEvent(m)) CommunityEventEditor(m, state, draft!!, upload) {
            // After a save of a voice event, the saved event is offered for joining voice.
            val saved = state.done; state.done = false; draft = null
            if (saved && state.selected?.optString("kind") == "voice") voiceConfirm = state.selected
        } else if (selected != null) EventDetail(m, selected, people, state.peopleEvent == selected, onEdit = { draft = EventDraft(selected).also {it.prepare(m)} }, onPeople = { scope.launch { state.people() } }, onStatus = { requestStatus(selected, it) }, onOpen = { voiceConfirm = selected }, state = state)
        else {
            OutlinedTextField(query, { query = it }, singleLine = true, label = { Text(m.t("搜索事件","Search events")) }, trailingIcon = { if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(InoriIcons.clear, m.t("清空搜索","Clear search")) } }, keyboardActions = KeyboardActions { keyboard?.hide(); focusManager.clearFocus(); query = query.trim() }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), modifier = Modifier.fillMaxWidth().padding(horizontal=16.dp, vertical=6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal=8.dp)) { listOf("upcoming" to m.t("计划","Upcoming"),"all" to m.t("全部","All"),"past" to m.t("过去","Past"),"mine" to m.t("我参与的","Interested"),"notifications" to m.t("通知","Updates")).forEach { (v,l)-> FilterChip(view==v,{state.changeView(v); scope.launch { state.load() }},{Text(l)},modifier=Modifier.padding(end=4.dp)) } }
            // onRefresh joins the refresh job so the indicator stays visible until it finishes. An
            // empty list shows a busy bar while loading, then an error or "No events" message. The
            // footer shows a load-more button only while nextCursor is non-null.
            PullToRefreshBox(isRefreshing = state.refreshing, onRefresh = { scope.launch { state.refresh().join() } }, modifier = Modifier.weight(1f)) { if (state.busy && shown.isEmpty()) BusyBar() else if (shown.isEmpty()) Text(if (state.failed) m.t("活动加载失败，请重试","Could not load events. Try again.") else m.t("暂无活动","No events"), Modifier.fillMaxSize().verticalScroll(rememberScrollState()).wrapContentSize(Alignment.Center)) else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { shown.forEach { row -> val e = if(view=="notifications")row.optJSONObject("event")?:return@forEach else row
                // In the updates view the notification is marked read first; if that fails, a
                // snackbar appears but the event still opens.
                Column(Modifier.fillMaxWidth().clickable { scope.launch { if (view=="notifications" && !state.markRead(e.id())) m.setError(m.t("通知标记失败，请重试","Could not mark the notification read. Try again.")); state.open(e.id()) } }.padding(horizontal=16.dp, vertical=8.dp)) {
                    if (view=="notifications" && row.optLong("readAt") == 0L) Text(m.t("未读","Unread"), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    EventDetailsText(m, e)
                } }; if(state.failed) Text(m.t("无法加载更多，请重试","Could not load more. Try again."), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)); if(state.loadingMore) BusyBar() else if(state.cursor!=null) androidx.compose.material3.TextButton(onClick = state::loadMore, modifier=Modifier.align(Alignment.CenterHorizontally).padding(8.dp)){Text(m.t("加载更多","Load more"))} else if(shown.isNotEmpty()) Text(m.t("没有更多","No more"),style=MaterialTheme.typography.bodySmall,modifier=Modifier.align(Alignment.CenterHorizontally).padding(8.dp)) } }
        }
    }}
    // The voice sheet gets the event's channel; once it is done the request clears, and the dialog
    // closes when the channel was joined.
    voiceConfirm?.let { voiceEvent ->
        val channel = m.channels.firstOrNull { it.id() == voiceEvent.id("channelId") }
        if (channel == null) voiceConfirm = null
        else VoiceJoinSheet(m, channel, onDone = { voiceConfirm = null; if (m.voiceChannel == channel.id()) close() })
    }
    val pending = status; val pendingSelected = selected
    // Drops a pending status request once the selection moves away from its event, unless the
    // request is still running.
    LaunchedEffect(pending, pendingSelected?.id(), statusBusy) {
        val request = pending ?: return@LaunchedEffect
        if (status == request && !statusBusy && (selected == null || selected.id() != request.eventId))
            status = null
    }
    // The confirmation appears only while the open event is the one the request was made for.
    selected?.takeIf { status?.eventId == it.id() }?.let { event -> val request = status ?: return@let
        // The request stays current only if it is unchanged, every captured revision still
        // matches, the open event's id and revision equal the request's, and canManage is still
        // true. A request made at revision 4 stops being current once a reload brings revision 5.
        val current = { status == request && account == m.accountGeneration && activeNavigation == m.navigationRevision && access == m.pollAccessRevision && eventsAccessible(m, community) && state.selected?.id() == request.eventId && state.selected?.id("revision") == request.revision && state.selected?.optBoolean("canManage") == true }
        // When the request is no longer current, the confirm button is disabled and the changed
        // notice is shown.
        EventStatusConfirmation(m, event, request.action, !state.busy && current(), { status = null }, statusBusy, statusFailed,
            changed = !current(), {
                // statusBusy is set before the launch and cleared in finally, so repeated taps
                // cannot send a second update. A false result keeps the dialog open with the Retry
                // label; success clears the request.
                if (!statusBusy && !state.busy && current()) {
                    statusBusy = true; statusFailed = false; scope.launch {
                        try {
                            if (!state.updateStatus(request.eventId, request.action, request.revision)) statusFailed = true
                            else status = null
                        } finally { statusBusy = false }
                    }
                }
            }) }
}

/**
 * Status-change dialog; any action other than active, completed or canceled is worded as a delete.
 */
@Composable
fun EventStatusConfirmation(m: InoriModel, event: JSONObject, action: String, enabled: Boolean, close: () -> Unit, busy: Boolean = false, failed: Boolean = false, changed: Boolean = false, confirm: () -> Unit) {
    val title = when (action) {
        "active" -> m.t("开始此活动？","Start this event?")
        "completed" -> m.t("结束此活动？","End this event?")
        "canceled" -> m.t("取消此活动？","Cancel this event?")
        else -> m.t("删除此活动？","Delete this event?")
    }
    // The dialog cannot be dismissed while the update is in flight.
    FixedConfirmationDialog(title, { if (!busy) close() }, {
        TextButton(onClick = close, enabled = !busy) { Text(m.t("不在此","Keep")) }
        // Enabled needs the caller's flag, no running update and canManage on the event itself.
        // The label prefers Retry, then Refresh, then Confirm.
        Button(onClick = confirm, enabled = enabled && !busy && event.optBoolean("canManage")) { Text(if (failed) m.t("重试","Retry") else if (changed) m.t("刷新","Refresh") else m.t("确认","Confirm")) }
    }) {
        Text(event.s("title"), style = MaterialTheme.typography.titleMedium)
        Text(if (action == "active") m.t("会通知已关注成员，但不会自动进入语音。","Interested members will be notified. This does not join voice.") else m.t("此操作不能撤销。","This action cannot be undone."))
        if (busy) BusyBar(Modifier.fillMaxWidth())
        // The changed notice takes priority over the failure notice, and the polite live region
        // lets screen readers announce it when it appears.
        if (!busy && (changed || failed)) {
            Text(when {
                changed -> m.t("活动或权限已变化，请返回查看最新状态。","The event or your permissions changed. Go back to see the current state.")
                else -> m.t("活动状态更改未确认，请刷新活动后核对。","The event status change was not confirmed. Refresh the event to check.")
            }, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
    }
}
