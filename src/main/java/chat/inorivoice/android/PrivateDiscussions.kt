/*
 * Decides whether private discussion threads are offered for the current channel, and renders a
 * dialog that lists, searches, opens, creates and manages them (rename, lock, delete, members). Every piece of state is remembered against a
 * surface keyed on the current channel, so switching channels starts over with empty state. The
 * directory loads once per surface. Choosing a row loads a detail; create and every change
 * refresh the directory and reopen the discussion. Each load records the authorization in force when it
 * finished, and results are drawn only while that recorded value still equals the current one.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * All three conditions must hold. A missing "features" object or a missing flag gives null, and
 * the `== true` comparison turns that into false rather than an error.
 */
fun privateDiscussionsAvailable(m: InoriModel): Boolean =
    m.bootstrap.optJSONObject("features")?.optBoolean("privateThreads") == true &&
        m.currentChannel()?.s("type") == "TEXT" &&
        !m.isDirectMessage()

@Composable
fun PrivateDiscussions(m: InoriModel, close: () -> Unit) {
    val channel = m.channel
    // The surface is keyed on the pair (channel, "private-discussions"). Every `remember(surface)`
    // below is therefore discarded and recreated when the channel changes.
    val surface = rememberMessageCollectionSurface(m, channel to "private-discussions")
    val scope = rememberCoroutineScope()

    // The directory holds the list response, including rows, candidate ids and the canCreate flag.
    // Detail holds the one discussion currently opened.
    val directoryState = remember(surface) { mutableStateOf<JSONObject?>(null) }
    var directory by directoryState
    val detailState = remember(surface) { mutableStateOf<JSONObject?>(null) }
    var detail by detailState
    val detailConflictState = remember(surface) { mutableStateOf(false) }
    var detailConflict by detailConflictState
    val directoryFreshState = remember(surface) { mutableStateOf(false) }
    var directoryFresh by directoryFreshState
    // This is read again on every recomposition, so a change of authorization hides previously
    // loaded data on the next frame without reloading it.
    val currentAuthorization = authorization(m)
    // These record the authorization value captured when the directory or the detail was last
    // loaded. The visibility checks below compare them with the current value.
    val directoryAuthorizationState = remember(surface) { mutableStateOf("") }
    var directoryAuthorization by directoryAuthorizationState
    val detailAuthorizationState = remember(surface) { mutableStateOf("") }
    var detailAuthorization by detailAuthorizationState
    // Loaded data is only shown while it belongs to the current authorization.
    val directoryVisible = surface.current() && privateDiscussionsAvailable(m) &&
        directoryAuthorization == currentAuthorization
    // Detail visibility also requires directory visibility, so a detail can never be drawn while
    // the list it came from is hidden.
    val detailVisible = directoryVisible && detailAuthorization == currentAuthorization
    val confirmDiscardState = remember(surface) { mutableStateOf(false) }
    var confirmDiscard by confirmDiscardState
    val discussionScroll = rememberLazyListState()
    // This is remembered without the surface key, so the same requester survives a channel switch.
    val keepEditingFocus = remember { FocusRequester() }
    val nameState = remember(surface) { mutableStateOf("") }
    var name by nameState
    val editNameState = remember(surface) { mutableStateOf("") }
    var editName by editNameState
    val filterState = remember(surface) { mutableStateOf("") }
    var filter by filterState
    val createFilterState = remember(surface) { mutableStateOf("") }
    var createFilter by createFilterState
    val discussionSearchState = remember(surface) { mutableStateOf("") }
    var discussionSearch by discussionSearchState
    val showArchivedState = remember(surface) { mutableStateOf(false) }
    var showArchived by showArchivedState
    // Selected holds the user ids ticked for a new discussion. As a set, ticking the same user
    // twice keeps one entry.
    val selectedState = remember(surface) { mutableStateOf(emptySet<Int>()) }
    var selected by selectedState
    val selectionAdjustedState = remember(surface) { mutableStateOf(false) }
    var selectionAdjusted by selectionAdjustedState
    val deleteTargetState = remember(surface) { mutableStateOf<Pair<Int, Int>?>(null) }
    var deleteTarget by deleteTargetState
    val busyState = remember(surface) { mutableStateOf(false) }
    var busy by busyState
    val failedState = remember(surface) { mutableStateOf(false) }
    var failed by failedState
    val failureMessageState = remember(surface) { mutableStateOf("") }
    var failureMessage by failureMessageState
    val committedRefreshState = remember(surface) { mutableStateOf<CommittedRefresh?>(null) }
    var committedRefresh by committedRefreshState
    val accountAtOpen = m.accountGeneration

    fun authorization() = authorization(m)
    fun current() = current(surface, m, channel)
    fun detailStale() = detailStale(m, detailState, directoryFreshState, detailAuthorizationState, directoryAuthorizationState, detailConflictState)
    fun perform(action: suspend () -> Unit) = perform(scope, busyState, surface, m, channel, failedState, detailConflictState,
        directoryFreshState, failureMessageState, directoryState, detailState, action)
    // Closing asks first while a name or a selection is typed in; nothing closes while busy.
    fun dismiss() {
        if (!surface.current()) return
        if (current() && busy) return
        if (current() && (name.isNotBlank() || selected.isNotEmpty())) {
            confirmDiscard = true
            return
        }
        surface.dismiss(close)
    }

    // This reruns whenever the surface changes. Before the list loads, it clears the selection, the
    // opened detail and the rename input, because those belonged to the previous directory.
    LaunchedEffect(surface) {
        perform {
            selected = emptySet()
            selectionAdjusted = false
            detail = null
            detailAuthorization = ""
            detailConflict = false
            editName = ""
            load(m, channel, directoryFreshState, surface, directoryAuthorizationState, directoryState, selectedState,
                selectionAdjustedState, detailState, detailAuthorizationState, detailConflictState, editNameState)
        }
    }

    // When the discard prompt appears, focus moves to "Keep editing", so the focused choice is the
    // one that loses nothing.
    LaunchedEffect(confirmDiscard) {
        if (confirmDiscard) keepEditingFocus.requestFocus()
    }

    // Dismissal from outside the dialog and the close icon both go through the same `dismiss`
    // function.
    FixedSurfaceDialog(::dismiss) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = m.t("私密讨论串", "Private discussions"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // The button is disabled only when both `busy` is true and `current()` returns true.
            IconButton(
                onClick = ::dismiss,
                enabled = !busy || !current()
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = m.t("关闭", "Close")
                )
            }
        }
        HorizontalDivider()
        if (busy) BusyBar(Modifier.fillMaxWidth())
        // The confirmation panel replaces the whole list while it is shown. The list's scroll
        // state is remembered outside this branch and persists.
        if (confirmDiscard) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(m.t("还有未保存的输入。要放弃并关闭吗？", "You have unsaved input. Discard it and close?"))
                OutlinedButton(
                    onClick = { confirmDiscard = false },
                    modifier = Modifier.fillMaxWidth().focusRequester(keepEditingFocus)
                ) { Text(m.t("继续编辑", "Keep editing")) }
                // Discard acts only when `current()` is true and nothing is in flight. Otherwise
                // the tap does nothing and the prompt stays open.
                TextButton(
                    onClick = {
                        if (current() && !busy) surface.dismiss(close)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text(m.t("放弃并关闭", "Discard and close")) }
            }
        } else {
            // `fill = false` lets the list shrink to its content inside the dialog, while
            // `heightIn` caps it at 620dp, beyond which it scrolls.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = 620.dp),
                state = discussionScroll,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            m.t("私密讨论串的成员和消息独立于主频道。管理操作仍在私密讨论串内进行。", "Membership and messages are separate from the parent channel. Managing the discussion still happens inside it."),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (failed) {
                            Text(
                                failureMessage,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                // The search field and archive toggle appear only once a directory has loaded and
                // is visible for the current authorization.
                if (directory != null && directoryVisible) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = discussionSearch,
                                onValueChange = { discussionSearch = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(m.t("搜索讨论串", "Search discussions")) },
                                singleLine = true
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = showArchived, onCheckedChange = { showArchived = it })
                                Text(m.t("显示已归档", "Show archived"))
                            }
                        }
                    }
                }
                // When the directory is not visible, the list is empty, so rows loaded under
                // another authorization are never drawn.
                val threads = directory?.takeIf { directoryVisible }?.rows("threads") ?: emptyList()
                // Archived rows are dropped unless `showArchived` is on. The remaining rows match
                // if the channel name contains the trimmed search text, ignoring case. For
                // example, " gen " becomes "gen" and matches "General". A blank search matches
                // every name, because `contains("")` is true.
                val visibleThreads = threads.filter { row ->
                    if (!showArchived && row.optJSONObject("thread")?.optBoolean("archived") == true) {
                        false
                    } else {
                        (row.optJSONObject("channel")?.s("name") ?: "")
                            .contains(discussionSearch.trim(), ignoreCase = true)
                    }
                }
                // The empty message needs a loaded directory, so nothing is shown before the first
                // load finishes.
                if (directory != null && directoryVisible && visibleThreads.isEmpty()) {
                    item { Text(m.t("没有私密讨论串", "No private discussions")) }
                }
                // The keys are channel ids, which makes every row required to carry a "channel"
                // object; `!!` throws if one does not.
                items(visibleThreads, key = { it.optJSONObject("channel")!!.id() }) { row ->
                    val rowChannel = row.optJSONObject("channel")
                    TextButton(
                        // Detail is fetched by the row's channel id. Its authorization is recorded
                        // separately from the directory's.
                        onClick = InspectDirectoryAction(scope, busyState, surface, m, channel, failedState, detailConflictState,
                            directoryFreshState, failureMessageState, directoryState, detailState, detailAuthorizationState,
                            deleteTargetState, editNameState, rowChannel!!),
                        enabled = !busy && current(),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(rowChannel?.s("name") ?: "") }
                }
                // The `!!` on "thread" requires every detail response to include a thread object.
                detail?.takeIf { detailVisible }?.let { discussion ->
                    val thread = discussion.optJSONObject("thread")!!
                    // `detailStale()` gates the management and member actions; everything else in
                    // the section still renders while it is stale.
                    val stale = detailStale()
                    val canManage = discussion.optBoolean("canManage")
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                discussion.optJSONObject("channel")?.s("name") ?: "",
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Opening refreshes the structure first, then closes this dialog on the discussion.
                            TextButton(
                                onClick = RefreshAndCloseAction(scope, busyState, surface, m, channel, detailConflictState, directoryFreshState,
                                    failureMessageState, failedState, directoryState, detailState, deleteTargetState,
                                    discussion.optJSONObject("channel") ?: JSONObject(), close),
                                enabled = !busy && current()
                            ) { Text(m.t("打开讨论串", "Open discussion")) }
                        }
                    }
                    // Rename, refresh, lock and delete.
                    item {
                        with(PrivateDiscussionsManageItem(m, stale, canManage, editNameState, discussion, busyState, surface, channel,
                            failedState, scope, detailConflictState, directoryFreshState, failureMessageState, directoryState, detailState,
                            directoryAuthorizationState, detailAuthorizationState, committedRefreshState, selectedState,
                            selectionAdjustedState, deleteTargetState, thread, accountAtOpen, close)) { Content() }
                    }
                    // Member ids come from the detail, while the candidates below come from the
                    // directory.
                    val members = discussion.ids("memberIds")
                    item { with(MembersHeader(m, members, canManage)) { invoke() } }
                    // This shows a notice when the viewer's own id is among the members.
                    if (members.contains(m.ownId)) {
                        item {
                            Text(
                                m.t("你是此讨论串的成员。", "You are a member of this discussion."),
                                style = MaterialTheme.typography.bodySmall
                            )
                            with(LeaveWarning(discussion, m)) { invoke() }
                        }
                    }
                    // The "member:" prefix keeps these keys distinct from the "candidate:" and
                    // "create:" keys, so one user id can appear in several sections of the same
                    // LazyColumn. Each row removes its member, or leaves on your own row.
                    items(members.size, key = { "member:${members[it]}" }) { index ->
                        PrivateDiscussionsMemberItem(members, m, canManage, stale, busyState, surface, channel, failedState, scope,
                            detailConflictState, directoryFreshState, failureMessageState, directoryState, detailState,
                            directoryAuthorizationState, detailAuthorizationState, accountAtOpen, close, committedRefreshState,
                            editNameState, selectedState, selectionAdjustedState, deleteTargetState)(this, index)
                    }
                    if (canManage) {
                        item {
                            OutlinedTextField(
                                value = filter,
                                onValueChange = { filter = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(m.t("筛选成员", "Filter members")) },
                                singleLine = true
                            )
                        }
                        // Candidates who are already members are excluded. Unlike the create
                        // filter, this text is matched untrimmed, so a trailing space must also
                        // appear in the name.
                        val candidates = directory.ids("candidateIds").filter { candidateId ->
                            !members.contains(candidateId) &&
                                m.name(candidateId).contains(filter, ignoreCase = true)
                        }
                        // Each candidate row adds that user.
                        items(candidates, key = { "candidate:$it" }) { candidateId ->
                            PrivateDiscussionItem(candidateId, m, stale, members, busyState, surface, channel, failedState, scope,
                                detailConflictState, directoryFreshState, failureMessageState, directoryState, detailState,
                                directoryAuthorizationState, detailAuthorizationState, accountAtOpen, close, committedRefreshState,
                                editNameState, selectedState, selectionAdjustedState, deleteTargetState)
                        }
                    }
                }
                // The creation section exists only when the directory is visible and reports
                // canCreate as true.
                if (directoryVisible && directory?.optBoolean("canCreate") == true) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = name,
                                onValueChange = { name = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(m.t("讨论串名", "Discussion name")) },
                                singleLine = true,
                                enabled = !busy
                            )
                            OutlinedTextField(
                                value = createFilter,
                                onValueChange = { createFilter = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(m.t("筛选成员", "Filter members")) },
                                singleLine = true
                            )
                        }
                    }
                    // The viewer's own id is never offered. The filter is trimmed before
                    // case-insensitive matching, so "  ann" matches "Anna".
                    val createCandidates = directory.ids("candidateIds").filter { candidateId ->
                        candidateId != m.ownId &&
                            m.name(candidateId).contains(createFilter.trim(), ignoreCase = true)
                    }
                    items(createCandidates, key = { "create:$it" }) { userId ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Ticking adds to or removes from the set. A user hidden by the filter
                            // keeps their tick and is still sent on create.
                            Checkbox(
                                checked = selected.contains(userId),
                                onCheckedChange = {
                                    selected = if (it) selected + userId else selected - userId
                                },
                                enabled = !busy
                            )
                            Text(m.name(userId))
                        }
                    }
                    item {
                        Button(
                            onClick = {
                                // Create sends the trimmed name and the selected ids in set
                                // iteration order, resets them, then refreshes the directory and
                                // opens the new discussion.
                                perform {
                                    createPrivateDiscussion(m, directoryFreshState, committedRefreshState, channel, directoryState, nameState,
                                        selectedState, surface, selectionAdjustedState, directoryAuthorizationState, detailState,
                                        detailAuthorizationState, detailConflictState, editNameState, deleteTargetState, failedState,
                                        failureMessageState)
                                }
                            },
                            enabled = !busy && current() && selected.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(m.t("创建", "Create")) }
                    }
                }
            }
        }
    }
}
