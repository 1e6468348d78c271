/*
 * The group conversation dialog's body. Without a channel it creates a group from a name and
 * the friends ticked below; with one it shows the members (the owner may remove them), renames
 * the group, adds ticked friends and offers to leave. Every change goes through the content's
 * mutate, which sends it against the last accepted revision; removing and leaving ask first.
 */
package chat.inorivoice.android

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun ColumnScope.GroupConversationBody(
    model: InoriModel, channelId: Int, scroll: ScrollState, busy: Boolean, surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean, scope: CoroutineScope, loadError: MutableState<String>, name: MutableState<String>,
    groupState: MutableState<JSONObject?>, selected: MutableState<Set<Int>>, owner: Boolean, group: JSONObject?,
    close: () -> Unit, memberIds: List<Int>, query: MutableState<String>, confirmation: MutableState<GroupConfirmation?>,
    readFailed: MutableState<Boolean>, working: MutableState<Boolean>, refreshing: MutableState<Boolean>,
    readVersion: MutableIntState, acceptedRevision: MutableIntState, acceptedName: MutableState<String>,
    createdChannel: MutableIntState, modelOwnId: Int, eligibleFriend: (Int) -> Boolean, input: () -> JSONObject,
    mutate: (String, JSONObject, Boolean) -> Unit,
) {
    // A channel id of 0 means no group exists yet. The same flag picks the title, the friends
    // section label and which buttons appear in the bottom row.
    val creating = channelId == 0
    // Both the dialog surface and the caller's check must hold. Each handler below tests this
    // before it writes any state, so a dialog that is no longer shown changes nothing. The same
    // check is passed to groupCreation as ::current.
    fun current() = surface.current() && stillCurrent()
    // weight(fill = false) lets the column shrink to its content inside the dialog. heightIn caps
    // it at 640 dp, and verticalScroll takes over beyond that. Because the padding comes after the
    // scroll, the padding scrolls along with the content.
    Column(
        Modifier.weight(1f, fill = false).heightIn(max = 640.dp).verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When editing, the title is the group's name. It falls back to the generic label when the
        // group is not loaded yet or its name is empty.
        Text(if (creating) model.t("新建群聊", "New group") else group?.s("name").orEmpty().ifEmpty { model.t("群聊", "Group") },
            style = MaterialTheme.typography.titleLarge)
        if (busy) BusyBar(Modifier.fillMaxWidth())
        if (loadError.value.isNotEmpty()) Text(loadError.value, color = MaterialTheme.colorScheme.error)
        // Until a group is loaded only the title, progress and error show.
        if (creating || group != null) {
            // Typing is dropped while the dialog is stale or busy. take(100) keeps the first 100
            // characters, so pasting 150 characters leaves only the first 100.
            OutlinedTextField(
                name.value, { if (current() && !busy) name.value = it.take(100) }, Modifier.fillMaxWidth(),
                enabled = !busy, singleLine = true, label = { Text(model.t("群聊名称", "Group name")) },
            )
            if (!creating && group != null) {
                // The comparison is made on trimmed text. With an accepted name of "Team", typing
                // " Team " trims to "Team" and leaves the button disabled, as does a name that is
                // only spaces.
                Button({ mutate("renameGroup", input().put("name", name.value.trim()), false) },
                    enabled = !busy && name.value.trim().isNotEmpty() && name.value.trim() != acceptedName.value) {
                    Text(model.t("重命名", "Rename"))
                }
                SectionTitle(model.t("成员", "Members") + " (${memberIds.size})")
                memberIds.forEach { member ->
                    val user = model.user(member)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(model, user, 32)
                        // model.user gives a row with only an id for an unknown user, so the label
                        // falls back to "#" plus the id.
                        Text(user.s("name", "#$member"), Modifier.weight(1f).padding(start = 10.dp))
                        // The owner sees a remove button on every member but themselves. The press
                        // stores the route, its input with the userId and the prompt texts in
                        // confirmation; it sends nothing yet.
                        if (owner && member != modelOwnId) TextButton({
                            if (current() && !busy) confirmation.value = GroupConfirmation("removeGroupMember", input().put("userId", member),
                                model.t("移除 ${user.s("name")}？", "Remove ${user.s("name")}?"),
                                model.t("对方将离开此群聊。", "They will leave this group."))
                        }, enabled = !busy) { Text(model.t("移除", "Remove")) }
                    }
                }
            }
            SectionTitle(if (creating) model.t("选择好友", "Choose friends") else model.t("添加好友", "Add friends"))
            OutlinedTextField(
                query.value, { if (current()) query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(model.t("搜索好友", "Search friends")) },
            )
            // An empty or blank query matches every name, because contains("") is true. Members
            // already in memberIds are left out, so a ticked friend cannot be added twice.
            model.users.filter { eligibleFriend(it.id()) && it.id() !in memberIds && it.s("name").contains(query.value.trim(), ignoreCase = true) }
                .forEach { friend ->
                    val ticked = friend.id() in selected.value
                    Row(
                        Modifier.fillMaxWidth().toggleable(ticked, !busy) {
                            // The set is replaced rather than changed in place, so the new value
                            // reaches the state holder and redraws the rows.
                            if (current()) selected.value = if (it) selected.value + friend.id() else selected.value - friend.id()
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox has no handler of its own. The row's toggleable handles
                        // taps, so tapping the name also ticks it.
                        Checkbox(ticked, null)
                        Text(friend.s("name"), Modifier.padding(start = 8.dp))
                    }
                }
        }
        // FlowRow wraps the buttons onto a new line, still aligned to the end, when the dialog is
        // too narrow for them.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton({ if (current() && !busy) surface.dismiss(close) }, enabled = !busy) { GroupCloseButtonLabel(model) }
            if (creating) Button({
                // working is set before the launch, so a second tap before the first one finishes
                // is ignored. groupCreation is handed working, loadError and createdChannel along
                // with the current check.
                if (current() && !working.value) {
                    working.value = true
                    // The body holds the trimmed name and the ticked ids as a JSON array, in the
                    // set's iteration order.
                    val creation = obj("name" to name.value.trim(), "userIds" to JSONArray(selected.value.toList()))
                    scope.launch { groupCreation(model, creation, surface, close, ::current, createdChannel, loadError, working) }
                }
            }, enabled = !busy && (createdChannel.intValue > 0 || selected.value.isNotEmpty())) { GroupCreateButtonLabel(model, createdChannel) }
            else if (group != null) {
                // The selection is sent as it stands and is not cleared here; the button is
                // enabled only while at least one friend is ticked.
                Button({ mutate("addGroupMembers", input().put("userIds", JSONArray(selected.value.toList())), false) },
                    enabled = !busy && selected.value.isNotEmpty()) { Text(model.t("添加", "Add")) }
                OutlinedButton({
                    // Unlike removal, the leave confirmation carries leave = true and the bare
                    // input with no user id.
                    if (current() && !busy) confirmation.value = GroupConfirmation("leaveGroup", input(), model.t("退出群聊？", "Leave group?"),
                        model.t("你将不再收到此群聊的消息。", "You will stop receiving this group's messages."), leave = true)
                }, enabled = !busy) { Text(model.t("退出群聊", "Leave group"), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
