/*
 * Renders the chat for the model's current channel and optional thread: a message list, with a
 * thread panel beside it when a thread is open. A message forwarded from the list is held in page
 * state and shown in a forward sheet only while this page still owns it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import org.json.JSONObject

@Composable
fun ChatPage(m: InoriModel, holder: SaveableStateHolder? = null) {
    val channelId = m.channel
    val thread = m.thread
    val threadId = thread?.let(::id)
    // The channel and thread id together form the scope passed to the message collection.
    val scope = Pair(channelId, threadId)
    val collection = rememberMessageCollectionSurface(m, scope, true)
    // Remembered against the collection, so a new collection starts with no pending forward.
    var forwardedMessage by remember(collection) { mutableStateOf<JSONObject?>(null) }
    val content = @Composable {
        Column(Modifier.fillMaxSize()) {
            ChannelThreadsBar(m)
            Row(Modifier.fillMaxWidth().weight(1f)) {
                if (threadId == null && m.currentChannel()?.s("type") == "FORUM") ForumPosts(m, Modifier.weight(1f).fillMaxHeight())
                else MessageList(m, collection, channelId, threadId, threadId == null, Modifier.weight(1f).fillMaxHeight(), { updated -> forwardedMessage = updated })
                if (threadId != null) {
                    VerticalDivider(color = Line)
                    ThreadPanel(m, Modifier.weight(0.72f).fillMaxHeight())
                }
            }
        }
    }
    if (holder != null) {
        // With no thread open the key is, for example, "chat:5:0", so each channel and thread pair
        // keeps separate saved state.
        holder.SaveableStateProvider("chat:$channelId:${threadId ?: 0}", content)
    } else {
        content()
    }
    // The forward sheet belongs to this page only while its surface is current
    // and the model still shows the same channel and thread.
    fun ownsForward(): Boolean = collection.current() && m.channel == channelId && m.thread?.let(::id) == threadId
    // Ownership is checked on every recomposition, so a channel or thread switch hides the sheet.
    val visibleForwardMessage = forwardedMessage?.takeIf { m.forwardingSupported && ownsForward() }
    if (visibleForwardMessage != null) {
        key(visibleForwardMessage) {
            // The identity check makes an older sheet stale once a newer message is forwarded.
            fun current(): Boolean = ownsForward() && forwardedMessage === visibleForwardMessage
            ForwardMessageSheet(
                m,
                visibleForwardMessage,
                stillCurrent = ::current,
                close = { if (current()) forwardedMessage = null },
            )
        }
    }
}
