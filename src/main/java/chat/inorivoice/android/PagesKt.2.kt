/*
 * Renders three screens: a friends dialog, the notifications list and a profile sheet. The friends
 * dialog lists other users whose relation string matches the selected filter key. The
 * notifications list shows inbox rows first, then device notices not already covered by an inbox
 * row. The profile sheet dismisses itself when the account generation changes or the user is
 * logged out, and otherwise snapshots the selected user so its content can tell whether that
 * selection still holds.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun FriendsDirectory(model: InoriModel, filter: MutableState<String>, current: () -> Boolean, close: () -> Unit) {
    // Each pair holds a relation key and its localized label, and only the key is compared with
    // the relations map.
    val filters = listOf("friend" to model.t("好友", "Friends"), "incoming" to model.t("申请", "Requests"), "outgoing" to model.t("待接受", "Pending"), "blocked" to model.t("屏蔽", "Blocked"))
    val activeFilter = filter.value
    // Other users whose relation to us matches the selected filter
    val users = model.users.filter { it.id() != model.ownId && model.relations.s(it.id().toString()) == activeFilter }
    // Dismissal only closes the dialog while current() still returns true.
    FixedSurfaceDialog({ if (current()) close() }) {
        Text(model.t("我的好友", "Your friends"), modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 560.dp), contentPadding = PaddingValues(16.dp)) {
            item { friendsFilterRow(filters, filter, current) }
            item { friendsFilterSummary(filters, filter) }
            if (users.isEmpty()) item { friendsEmptyState(model, filter) }
            // Items are keyed by user id, so the filtered list must not hold the same id twice.
            items(users.size, key = { users[it].id() }) { friendsItem(users[it], model, current, filter) }
            item { friendsFooter(current, close, model) }
        }
    }
}

@Composable
fun Notifications(m: InoriModel) {
    val recentPrivateMessages = rememberMessageCollectionSurface(m, "notifications")
    val inbox = rememberMessageInbox(m, "home-notification-inbox")
    // Skip notices already shown as inbox rows, then drop duplicates per message and channel
    val notifications = m.notifications.filter { rows -> inbox.rows.none { it.id("messageId") == rows.id() } }
        .distinctBy { it.id() to it.id("channelId") }
    LazyColumn(Modifier.fillMaxSize()) {
        item { notificationsHeader(m) }
        messageInboxItems(m, inbox, m.t("暂时没有新通知", "You're all caught up"), notifications.isEmpty())
        if (notifications.isNotEmpty()) item { notificationsFooter(m) }
        // The key is built from the same message and channel pair used by distinctBy, so keys stay
        // unique; for example, message 7 in channel 3 becomes "device-notice:7:3".
        items(notifications.size, key = { "device-notice:" + notifications[it].let { row -> "${row.id()}:${row.id("channelId")}" } }) {
            notificationRow(notifications[it], recentPrivateMessages, m)
        }
    }
}

@Composable
fun ProfileSheet(m: InoriModel, u: JSONObject, close: () -> Unit) {
    // This captures the generation when this user is first shown and captures it again only when u
    // changes.
    val dismissGeneration = remember(u) { m.accountGeneration }
    // Close the sheet once the account changed or the user logged out
    if (dismissGeneration != m.accountGeneration || !m.loggedIn) {
        // The close runs from an effect rather than during composition, and the early return
        // renders nothing meanwhile.
        LaunchedEffect(u, dismissGeneration, m.accountGeneration, m.loggedIn) { close() }
        return
    }
    val account = m.accountGeneration
    val session = remember(u, account) { m.selectedUser }
    val messages = rememberMessageCollectionSurface(m, u)
    // Remembered state below is reset whenever the message surface object changes.
    key(messages) {
        // This returns true when no user was selected at first, or when the selection still equals
        // the snapshot.
        val current = remember(session, m) { { session == null || m.selectedUser == session } }
        ProfileSheetContent(m, u, messages, current, close)
    }
}

@Composable
private fun notificationsHeader(m: InoriModel) =
    Text(m.t("通知", "Notifications"), Modifier.padding(16.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)

/** Clears the device notices shown below the inbox. */
@Composable
private fun notificationsFooter(m: InoriModel) =
    TextButton({ m.notifications = emptyList() }, Modifier.padding(horizontal = 8.dp)) { Text(m.t("清除设备通知", "Clear device notices")) }

/** One device notice; a tap opens its channel while the list is current. */
@Composable
private fun notificationRow(row: JSONObject, surface: MessageCollectionSurface, m: InoriModel) =
    Column(Modifier.fillMaxWidth().clickable { if (surface.current() && m.canViewMessageChannel(row.id("channelId"))) m.openChannel(row.id("channelId"), userInitiated = true) }
        .padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(row.s("title", m.user(row.id("userId")).s("name")), fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(row.s("content"), maxLines = 2)
    }
