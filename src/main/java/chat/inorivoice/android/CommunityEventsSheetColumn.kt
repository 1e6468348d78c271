/*
 * Renders the scheduled-events sheet for one community as a capped-height column: a title row with
 * a close button, then either the event editor or a scrolling list. Which body appears depends on
 * shared state holders passed in: a non-null draftState shows the editor, otherwise the list
 * starts with a header and shows one of three views. Those views are the selected event's roster,
 * the selected event's details with its actions, or the browsable list of matching rows with
 * create, empty-state and load-more items. Child composables receive the same MutableState
 * objects, so their writes (clearing the draft, toggling the people view, setting a join or
 * confirm request) change what this column shows on its next recomposition.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class CommunityEventsSheetColumn(
    private val model: InoriModel,
    private val state: CommunityEventsState,
    private val uploadCover: suspend (Uri) -> String,
    private var draftState: MutableState<EventDraft?>,
    private val community: Int,
    private val scope: CoroutineScope,
    private val peopleState: MutableState<Boolean>,
    private var eventQueryState: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val matchingRows: List<JSONObject>,
    private var joinState: MutableState<JSONObject?>,
    private var statusFailedState: MutableState<Boolean>,
    private var confirmState: MutableState<EventStatusRequest?>,
    private val onClose: () -> Unit,
) {
    /**
     * Reads draftState.value and peopleState.value during composition, so Compose recomposes this
     * column whenever either holder changes.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The 760dp cap bounds the sheet, and the list below takes the remaining height through
        // weight(1f), so long lists scroll inside the sheet rather than growing it.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 760.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title absorb the free width of the row, pushing the close
                // button to the far end.
                Text(
                    text = model.t("计划活动", "Scheduled events"),
                    modifier = Modifier.Companion.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Closing is blocked while the events state is busy or a draft cover upload is
                // busy. The `!= true` test treats a null draft or null cover as not busy, so with
                // no draft the button depends only on state.busy.
                IconButton(
                    onClick = onClose,
                    enabled = !state.busy && draftState.value?.cover?.busy != true,
                ) { CloseButtonIcon(model) }
            }
            // An open draft always takes precedence over the list, and the editor's back action
            // returns to the list by clearing draftState.
            val draft = draftState.value
            if (draft != null) {
                CommunityEventEditor(
                    m = model,
                    state = state,
                    draft = draft,
                    pickCover = uploadCover,
                    back = { draftState.value = null },
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f).then(dismissKeyboardOnMessageScroll()),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The header is always the first list item, whichever view follows it.
                    item {
                        CommunityEventsHeader(
                            model = model,
                            state = state,
                            peopleState = peopleState,
                            focusManager = focusManager,
                            keyboard = keyboard,
                            eventQueryState = eventQueryState,
                            matchingRows = matchingRows,
                            scope = scope,
                            community = community,
                        )
                    }
                    val selected = state.selected
                    if (selected != null) {
                        // When peopleState is true for a selected event, the list shows the roster
                        // instead of the event details.
                        if (peopleState.value) {
                            item { InterestedMembersHeader(m = model, state = state) }
                            val roster = state.roster
                            // Each member is its own key, so roster entries must be distinct for
                            // LazyColumn to accept them.
                            items(
                                roster,
                                key = { member -> member },
                            ) { member -> RosterRow(member = member, model = model) }
                            // The roster load-more item is appended only while rosterCursor is
                            // non-null.
                            if (state.rosterCursor != null) {
                                item { LoadMoreItem(m = model, state = state, scope = scope) }
                            }
                        } else {
                            item {
                                EventDetailsItem(m = model, event = selected)
                            }
                            item {
                                CommunityEventItem(
                                    m = model,
                                    event = selected,
                                    state = state,
                                    join = joinState,
                                    scope = scope,
                                    people = peopleState,
                                )
                            }
                            // optBoolean returns false when "canManage" is absent, so events
                            // without the flag never show management actions.
                            if (selected.optBoolean("canManage")) {
                                item {
                                    EventActionsItem(
                                        state = state,
                                        draftState = draftState,
                                        event = selected,
                                        statusFailedState = statusFailedState,
                                        confirmState = confirmState,
                                        m = model,
                                    )
                                }
                            }
                        }
                    } else {
                        // The create button is hidden in the notifications view and whenever
                        // canCreate is false.
                        if (state.view != "notifications" && state.canCreate) {
                            item {
                                CreateEventButton(
                                    state = state,
                                    draftState = draftState,
                                    m = model,
                                )
                            }
                        }
                        // Neither empty message appears before the first load completes. This one
                        // covers a loaded list with no rows at all.
                        if (state.loaded && state.rows.isEmpty()) {
                            item {
                                with(EmptyEventsMessage(state = state, model = model)) { Content() }
                            }
                        }
                        // This covers rows that exist but are all filtered out. For example, with
                        // 5 loaded rows and a query matching none, matchingRows is empty and this
                        // message shows instead of EmptyEventsMessage.
                        if (state.loaded && state.rows.isNotEmpty() && matchingRows.isEmpty()) {
                            item { with(NoMatchingEventsMessage(model = model)) { Content() } }
                        }
                        items(
                            matchingRows,
                            // Notification rows are keyed by the event they refer to
                            key = { row ->
                                if (state.view == "notifications") {
                                    // The `!!` makes an "event" object mandatory on every
                                    // notification row, because a row without one throws while its
                                    // key is computed.
                                    id(row.optJSONObject("event")!!)
                                } else {
                                    id(row)
                                }
                            },
                        ) { row ->
                            MatchingEventRow(row = row, state = state, scope = scope, model = model)
                        }
                        // The events load-more item follows the rows only while state.cursor is
                        // non-null.
                        if (state.cursor != null) {
                            item { EventsLoadMore(state = state, scope = scope, model = model) }
                        }
                    }
                }
            }
        }
    }
}
