/*
 * The poll screens: the editor the composer opens (question, two to ten options with an optional
 * emoji, single or multiple choice, how long it runs), the card a poll message shows (options with
 * their votes, vote, end, refresh, and each option's voters), and the rows of the voters sheet. A
 * poll is closed once it was ended or its expiry has passed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** How long a poll may run, in minutes. */
internal val pollDurations = listOf(60, 240, 480, 1_440, 4_320, 10_080)

/**
 * The && binds tighter than ||, so a poll counts as closed on any of three signals: the "closed"
 * flag, a non-null closedAt above zero, or an expiresAt between 1 and the current clock. A missing
 * expiresAt reads as 0 and never closes the poll. For example, expiresAt = now − 1 closes it, and
 * now + 60 000 leaves it open. Because the clock is read on each call, the result only changes
 * when a caller asks again.
 */
internal fun pollClosed(poll: JSONObject): Boolean = poll.optBoolean("closed") || !poll.isNull("closedAt") && poll.optLong("closedAt") > 0 ||
    poll.optLong("expiresAt") in 1..System.currentTimeMillis()

/**
 * The extension and the top-level function would both compile to a static pollClosed(JSONObject),
 * so this JVM name keeps the two signatures apart.
 */
@JvmName("isPollClosed")
internal fun JSONObject.pollClosed(): Boolean = pollClosed(this)

/**
 * Multiples of 1 440 are shown as whole days and everything else as whole hours. For example, 4
 * 320 gives "3 days", 1 440 gives "1 day" and 240 gives "4 hours". Every entry of pollDurations is
 * a multiple of 60, so the hour branch divides evenly for them.
 */
private fun durationLabel(m: InoriModel, minutes: Int): String =
    if (minutes % 1_440 == 0) m.t("${minutes / 1_440} 天", if (minutes == 1_440) "1 day" else "${minutes / 1_440} days")
    else m.t("${minutes / 60} 小时", if (minutes == 60) "1 hour" else "${minutes / 60} hours")

@Composable
internal fun PollEditor(m: InoriModel, state: PollDraftState, valid: () -> Boolean, send: suspend (org.json.JSONObject, String) -> Unit, onClose: () -> Unit) {
    // This scope is tied to the dialog's composition, so a submit launched from it is cancelled if
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // A frozen or busy draft locks every input. The same flag is checked again inside the change
    // callbacks.
    val editable = !state.frozen && !state.busy
    // A dismiss request is ignored while a submit is running, which matches the disabled Cancel
    // button.
    FixedSurfaceDialog({ if (!state.busy) onClose() }) {
        Column(Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(m.t("创建投票", "Create poll"), style = MaterialTheme.typography.titleLarge)
            // The question is cut to 300 characters as it is typed.
            OutlinedTextField(state.question, { if (editable) state.question = it.take(300) }, Modifier.fillMaxWidth(), enabled = editable,
                label = { Text(m.t("问题", "Question")) })
            state.options.forEachIndexed { index, option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Edits are addressed by the option's id rather than by its row index.
                    OutlinedTextField(option.text, { state.edit(option.id, text = it) }, Modifier.weight(1f), enabled = editable, singleLine = true,
                        label = { Text(m.t("选项 ${index + 1}", "Option ${index + 1}")) })
                    OutlinedTextField(option.emoji, { state.edit(option.id, emoji = it) }, Modifier.width(72.dp).padding(start = 6.dp),
                        enabled = editable, singleLine = true, label = { Text(m.t("表情", "Emoji")) })
                    // Remove only appears with more than two options, so a draft cannot drop below
                    // two.
                    if (state.options.size > 2) TextButton({ state.remove(option.id) }, enabled = editable) { Text(m.t("删除", "Remove")) }
                }
            }
            // Add is hidden once there are ten options.
            if (state.options.size < 10) TextButton({ state.add() }, enabled = editable) { Text(m.t("添加选项", "Add option")) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(m.t("允许多选", "Allow multiple answers"), Modifier.weight(1f))
                Switch(state.allowMultiple, { if (editable) state.allowMultiple = it }, enabled = editable)
            }
            Text(m.t("时长", "Duration"), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Exactly one chip is selected: the one whose minutes equal durationMinutes.
                pollDurations.forEach { minutes ->
                    FilterChip(state.durationMinutes == minutes, { if (editable) state.durationMinutes = minutes }, { Text(durationLabel(m, minutes)) },
                        enabled = editable)
                }
            }
            if (state.replyDeleted) Text(m.t("回复的消息已被删除。", "The message you replied to was deleted."), color = MaterialTheme.colorScheme.error)
            if (state.busy) BusyBar(Modifier.fillMaxWidth())
            state.failure?.let { Text(failureText(m, it), color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClose, enabled = !state.busy) { Text(m.t("取消", "Cancel")) }
                // Dropping the reply is offered only while the replied-to message is gone and the
                // draft is not frozen.
                if (state.replyDeleted && !state.frozen) TextButton({ state.removeDeletedReply() }) { Text(m.t("不再回复", "Drop reply")) }
                // Posting needs both the draft's own validity and the caller's valid() check. The
                // dialog closes only when submit reports success, and after a failure the button
                // reads Retry.
                Button({ scope.launch { if (state.submit(valid, send)) onClose() } }, enabled = !state.busy && state.valid && valid()) {
                    Text(if (state.failed) m.t("重试", "Retry") else m.t("发布投票", "Post poll"))
                }
            }
        }
    }
}

/** A poll message's card: options with their votes, the caller's choice, and vote, end, refresh and voters. */
@Composable
internal fun PollCard(
    m: InoriModel,
    state: PollCardState,
    onRefresh: () -> Unit,
    onVote: (List<Int>) -> Unit,
    onReload: () -> Unit,
    onVoters: (Int) -> Unit,
    onEnd: () -> Unit,
) {
    val poll = state.snapshot
    val closed = poll.pollClosed()
    // Voting needs all three of the following: a loaded card, the server's canVote flag, and a
    // poll that is not closed.
    val canVote = state.loaded && poll.optBoolean("canVote") && !closed
    // This is the count of voters, not of votes. With multiple answers, an option's votes divided
    // by it gives its share. For example, 3 votes of 4 voters fills 0.75 of the bar.
    val total = poll.optInt("totalVoters")
    OutlinedCard(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(poll.s("question"), style = MaterialTheme.typography.titleMedium)
            Text(if (poll.optBoolean("allowMultiple")) m.t("可多选", "Select one or more") else m.t("单选", "Select one"),
                style = MaterialTheme.typography.bodySmall)
            rows(poll, "options").forEach { option ->
                val id = option.id()
                val votes = option.optInt("votes")
                // The whole row is the tap target, which is why the Checkbox and RadioButton below
                // take no change callback of their own.
                Row(Modifier.fillMaxWidth().clickable(enabled = canVote && !state.busy) { state.choose(id) }, verticalAlignment = Alignment.CenterVertically) {
                    if (poll.optBoolean("allowMultiple")) Checkbox(id in state.selected, null, enabled = canVote)
                    else RadioButton(id in state.selected, null, enabled = canVote)
                    Column(Modifier.weight(1f)) {
                        // The emoji and the text are joined with a space, and blank parts are
                        // dropped.
                        Text(listOf(option.s("emoji"), option.s("text")).filter { it.isNotBlank() }.joinToString(" "))
                        // A poll with no voters shows empty bars instead of dividing by zero.
                        LinearProgressIndicator({ if (total > 0) votes.toFloat() / total else 0f }, Modifier.fillMaxWidth())
                    }
                    // The voters list only opens for options that have at least one vote.
                    TextButton({ onVoters(id) }, enabled = votes > 0) { Text(m.t("$votes 票", if (votes == 1) "1 vote" else "$votes votes")) }
                }
            }
            // listOfNotNull drops the second part when an open poll has no expiry. An expiry is
            // passed to fmt as its millisecond number in text.
            Text(listOfNotNull(
                m.t("$total 人参与", if (total == 1) "1 voter" else "$total voters"),
                if (closed) m.t("投票已结束", "Poll closed") else poll.optLong("expiresAt").takeIf { it > 0 }?.let { m.t("截止 ", "Ends ") + m.fmt(it.toString()) },
            ).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            if (state.busy) BusyBar(Modifier.fillMaxWidth())
            // Only one error line shows, checked in this order: forbidden, then conflict, then
            // failed.
            when {
                state.forbidden -> Text(m.t("投票不可访问。", "This poll is no longer accessible."), color = MaterialTheme.colorScheme.error)
                state.conflict -> Text(m.t("投票已在别处更新，请重新选择。", "The poll changed elsewhere. Choose again."), color = MaterialTheme.colorScheme.error)
                state.failed -> Text(m.t("投票操作失败。", "The poll could not be updated."), color = MaterialTheme.colorScheme.error)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (canVote) {
                    // mine is the server's recorded choice. Vote stays disabled until the local
                    // selection differs from it. For example, with mine = {2} and an emptied
                    // selection, the button reads "Remove vote" and is enabled.
                    val mine = poll.optJSONArray("selectedOptionIds")?.let { a -> (0 until a.length()).map(a::optInt).toSet() }.orEmpty()
                    Button({ onVote(state.selected.toList()) }, enabled = !state.busy && state.selected != mine) {
                        Text(if (state.selected.isEmpty()) m.t("撤回投票", "Remove vote") else m.t("投票", "Vote"))
                    }
                }
                // Ending a poll needs a loaded card, the server's canEnd flag and a poll still
                // open.
                if (state.loaded && poll.optBoolean("canEnd") && !closed) TextButton(onEnd, enabled = !state.busy) { Text(m.t("结束投票", "End poll")) }
                // After a failed or forbidden load, Reload takes the place of Refresh.
                if (state.failed || state.forbidden) TextButton(onReload, enabled = !state.busy) { Text(m.t("重新加载", "Reload")) }
                else TextButton(onRefresh, enabled = !state.busy) { Text(m.t("刷新", "Refresh")) }
            }
        }
    }
}

@Composable
internal fun PollVoterItem(m: InoriModel, user: Int) {
    // The row shows the user's display name with a 32-size avatar.
    ListItem(headlineContent = { Text(m.name(user)) }, leadingContent = { Avatar(m, m.user(user), 32) })
}

@Composable
internal fun PollVotersLoadMore(m: InoriModel, state: PollVotersState, scope: CoroutineScope) {
    // The page load runs in the caller's scope, and the button is disabled while the voters state
    // is busy.
    TextButton({ scope.launch { pollVotersLoadMore(state) } }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(m.t("加载更多", "Load more")) }
}

@Composable
internal fun PollVotersClose(close: () -> Unit, m: InoriModel) {
    // The close callback is wired straight to the button with no check of its own.
    TextButton(close, Modifier.fillMaxWidth()) { Text(m.t("关闭", "Close")) }
}
