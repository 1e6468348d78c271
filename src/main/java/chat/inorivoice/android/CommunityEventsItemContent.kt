/*
 * Renders the header item of one community's event list inside a lazy list. It shows the
 * community's name, then one of two control sets: event-type chips, a search field and a match
 * count while no event is selected, or a back button once one is. Flags on CommunityEventsState
 * drive a busy bar and a failure message, and a footer button clears the selection. The search
 * field writes into the shared eventQuery, and matchingRows arrives already filtered, so the count
 * only compares its size with all loaded rows.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CommunityEventsItemContent(
    private val model: InoriModel,
    private val state: CommunityEventsState,
    private val peopleState: MutableState<Boolean>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val eventQuery: MutableState<String>,
    private val matchingRows: List<JSONObject>,
    private val scope: CoroutineScope,
    private val community: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A community missing from the model, or one with no name, gives an empty title instead of
        // failing.
        val communityName = model.communities.firstOrNull { it.id() == community }
            ?.let { it.s("name") }.orEmpty()
        Text(communityName, style = MaterialTheme.typography.titleSmall)
        // The same slot holds chips for browsing the list, or, once an event is open, the button
        // that steps back out of it.
        if (state.selected == null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EventTypeChips(model, state, scope)
            }
        } else {
            // Leaves the people view first; only then drops the selected event.
            TextButton(
                onClick = { if (peopleState.value) peopleState.value = false else state.clearSelection() },
                enabled = !state.busy,
            ) { EventStatusConfirmationBack(model) }
        }
        if (state.selected == null) {
            // The keyboard's search action only clears focus and hides the keyboard, because
            // filtering already follows every keystroke through eventQuery.
            OutlinedTextField(
                value = eventQuery.value,
                onValueChange = { eventQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { SearchLabel(model) },
                trailingIcon = { SearchTrailingIcon(eventQuery, model) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    focus.clearFocus()
                    keyboard?.hide()
                }),
                singleLine = true,
            )
            // For example, 3 matching rows out of 20 loaded reads "Showing 3 / 20 loaded events".
            if (state.loaded) {
                Text(
                    model.t("显示 ${matchingRows.size} / ${state.rows.size} 条已加载活动", "Showing ${matchingRows.size} / ${state.rows.size} loaded events"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (state.busy) BusyBar(modifier = Modifier.fillMaxWidth())
        // Forbidden is checked before conflict, so the unavailable message wins when both are set;
        // any other failure gets the generic refresh hint.
        if (state.failed) {
            Text(
                when {
                    state.forbidden -> model.t("活动已不可访问。请返回刷新列表。", "This event is unavailable. Refresh the list.")
                    state.conflict -> model.t("活动已被修改，已读取最新内容，请核对后重试。", "This event changed. Review the latest version before retrying.")
                    else -> model.t("活动信息未更新。当前显示的是上次读取的内容，请刷新活动。", "Event details could not be updated. Refresh the event to see its current state.")
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Unlike the top button, this one ignores peopleState and clears the selection from a
        // coroutine. Both buttons are disabled while state.busy is set.
        TextButton(
            onClick = { scope.launch { state.clearSelection() } },
            enabled = !state.busy,
        ) { FooterButtonLabel(model) }
    }
}
