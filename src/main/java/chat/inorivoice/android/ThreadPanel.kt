/*
 * The open thread beside its channel: the root message, its controls (follow, archive, lock,
 * refresh), the replies the model loaded for it, and a reply field that sends into the thread.
 * Closing returns to the channel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ThreadPanel(m: InoriModel, modifier: Modifier = Modifier) {
    // With no open thread the panel draws nothing.
    val root = m.thread ?: return
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(m.t("讨论串", "Thread"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The close button acts only while the open thread is still this root, so a tap after
            // switching threads does not leave the new one.
            IconButton({ if (m.thread?.id() == root.id()) m.openChannel(m.channel) }) {
                Icon(InoriIcons.close, contentDescription = m.t("关闭讨论串", "Close thread"))
            }
        }
        // A root marked _rootDeleted is hidden, but its controls, replies and reply field still
        // show.
        if (!root.optBoolean("_rootDeleted")) ThreadMessage(m, root, Modifier.padding(horizontal = 12.dp))
        ThreadControls(m, root)
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null nextCursor means earlier replies exist. The button is disabled while a
            // load runs, so only one request for them goes out at a time.
            if (m.nextCursor != null) item { TextButton({ m.loadMessages(true) }, enabled = !m.channelLoading) { Text(m.t("加载更早的回复", "Load earlier replies")) } }
            // ReplyStatusItem fills the list while there are no replies.
            if (m.messages.isEmpty()) item { ReplyStatusItem(m) }
            // The error item and retry button can show beside replies already loaded.
            if (m.channelLoadError.isNotEmpty()) item {
                Text(displayFeedback(m, m.channelLoadError), color = MaterialTheme.colorScheme.error)
                TextButton({ m.retryMessageLoad() }) { Text(m.t("重试", "Retry")) }
            }
            // Keying rows by message id keeps each row's state with its message when earlier
            // replies are added at the top.
            items(m.messages, key = { it.id() }) { ThreadMessage(m, it) }
        }
        // A non-null restriction is shown as text, and it disables both the field and the send
        // button.
        val restriction = m.postingRestriction()
        if (restriction != null) Text(restriction, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                m.composer, { m.composer = it }, Modifier.weight(1f),
                enabled = restriction == null, label = { Text(m.t("回复讨论串", "Reply in thread")) },
            )
            // Send also needs no send in progress and a composer that is not blank.
            TextButton({ m.send() }, enabled = restriction == null && !m.sending && m.composer.isNotBlank()) { Text(m.t("发送", "Send")) }
        }
    }
}

@Composable
private fun ThreadMessage(m: InoriModel, message: JSONObject, modifier: Modifier = Modifier) {
    Column(modifier) {
        // The author's name is looked up from the userId through the model.
        Text(m.name(message.id("userId")), style = MaterialTheme.typography.labelLarge)
        // A title appears only when forumTitle is not blank.
        if (message.s("forumTitle").isNotBlank()) Text(message.s("forumTitle"), style = MaterialTheme.typography.titleSmall)
        // The content is shown as plain text through plain.
        Text(plain(message.s("content")))
    }
}
